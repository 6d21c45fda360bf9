package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class StockTest {
	/** C12: only items in stock are listed; a tap switches one OFF (it leaves the report form) and back ON. */
	@Test
	public void tapSwitchesItemOffAndOnForTheReportForm() throws Exception {
		StockData.login("pass123", 5, 0, 10);
		ActivityCheckStock stock = Robolectric.buildActivity(ActivityCheckStock.class).setup().get();
		String shown = Screens.text(stock);
		assertTrue(shown, shown.contains("大米\n5.00公斤\n鸡蛋\n10.00个"));
		assertFalse(shown, shown.contains("面粉"));

		ListView list = stock.findViewById(R.id.historyListView);
		View row = list.getChildAt(0);
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.stock_off).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.stock_on).getVisibility());
		assertEquals(1, StockData.item("11").m_ItemReservedint);
		// the row made again, as when scrolled back into view, shows the new state
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.stock_off).getVisibility());
		String form = Screens.text(Robolectric.buildActivity(ActivityDayBack.class).setup().get());
		assertFalse(form, form.contains("大米"));
		assertTrue(form, form.contains("鸡蛋"));

		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.stock_on).getVisibility());
		form = Screens.text(Robolectric.buildActivity(ActivityDayBack.class).setup().get());
		assertTrue(form, form.contains("大米"));
	}
}
