/*
 * Checks the notes screen end to end against StubServer, whose "microdiary" records are what the
 * server received. setUp starts the server, stores a login and builds ActivityNotes. `type` and
 * `send` stand in for the keyboard and the send button. The tests count the records before acting
 * and compare growth, because the records are not cleared between tests. They cover the empty-note
 * toast, the 140-character cut with XML escaping, an attached photo sent as a 480×360 JPEG, and
 * refused or failed uploads that leave the screen open.
 */
package com.dortarex.MobiImoreClients;

import static com.dortarex.MobiImoreClients.IncomeTest.element;
import static com.dortarex.MobiImoreClients.IncomeTest.login;
import static com.dortarex.MobiImoreClients.IncomeTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** C13 the note over https, C14 its photo from the media store, and what happens when the upload is refused. */
@RunWith(AppTestRunner.class)
public class NotesTest {
	/**
	 * The activity under test; `open()` replaces it after a test changes the login.
	 */
	private Activity screen;
	/**
	 * The note field; every typed character and every cursor check goes through it.
	 */
	private EditText edit;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		login("canteen01", "pass123");
		open();
	}

	/**
	 * Builds a new screen through the full lifecycle so it reads the login stored just before.
	 */
	private void open() {
		screen = Robolectric.buildActivity(ActivityNotes.class).setup().get();
		edit = (EditText) screen.findViewById(R.id.an_edit);
	}

	/** Types the text at the cursor, as the keyboard does. */
	private void type(String text) {
		// Inserts at the selection start instead of calling setText, so the field's input handling
		// sees an insertion at the cursor. The 140-character cut depends on this.
		edit.getText().insert(edit.getSelectionStart(), text);
	}

	private void send() throws InterruptedException {
		// The click runs inside `IncomeTest.upload`, so the assertions after `send()` see the
		// upload's outcome.
		upload(() -> screen.findViewById(R.id.an_Button01).performClick());
	}

	@Test
	public void noteIsUploadedOverHttpsAndCutAt140() throws Exception {
		// The password holds &, +, = and %, which must survive form or URL encoding. The test
		// opens a new screen for this account.
		login("canteen03", "a&b+1=%");
		open();
		// Records persist across tests, so the test measures growth from this count.
		int before = StubServer.records("microdiary").size();
		// With an empty field the click only shows a toast and sends nothing.
		screen.findViewById(R.id.an_Button01).performClick();
		assertEquals("请输入日记内容", ShadowToast.getTextOfLatestToast());

		// The pattern has 10 characters, including <, > and &. Fourteen copies make 140, cut here
		// to 138.
		String full = "今天午餐<炒饭>&汤".repeat(14).substring(0, 138);
		type(full);
		// 138 + 3 = 141 exceeds the cap, so only the first two added characters stay, the cursor
		// ends at 140, and the limit toast shows.
		type("多出来");
		assertEquals("最多只能输入140个字", ShadowToast.getTextOfLatestToast());
		assertEquals(full + "多出", edit.getText().toString());
		assertEquals(140, edit.getSelectionStart());
		send();

		// A successful upload closes the screen.
		assertTrue(screen.isFinishing());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		List<String> sent = StubServer.records("microdiary");
		assertEquals(before + 1, sent.size());
		// The new record sits at index `before`, right after the earlier ones.
		String xml = sent.get(before);
		// & is replaced first, so the & inside the new &lt; and &gt; entities is not escaped
		// again.
		assertEquals((full + "多出").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"),
				element(xml, "Content"));
		// With no photo attached, the Image element holds the literal text "null".
		assertEquals("null", element(xml, "Image"));
	}

	@Test
	public void newestMediaStorePhotoIsSentWithTheNote() throws Exception {
		int before = StubServer.records("microdiary").size();
		IncomeTest.takePhoto(screen, R.id.an_img_button, false);
		// Once a photo is picked, the an_ll view becomes visible.
		assertTrue(screen.findViewById(R.id.an_ll).isShown());
		type("配图");
		send();

		// The Image element is Base64; decoding it must give bytes that BitmapFactory reads as a
		// picture.
		byte[] jpeg = Base64.decode(element(StubServer.records("microdiary").get(before), "Image"), Base64.DEFAULT);
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(480, sent.getWidth());
		assertEquals(360, sent.getHeight());
	}

	@Test
	public void refusedNoteStaysOnScreen() throws Exception {
		// The text is typed before the wrong password is stored, and the same screen sends it. The
		// refusal keeps the screen open and shows a dialog.
		type("记录");
		login("canteen01", "wrong");
		send();
		assertFalse(screen.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The count is taken after the refused attempt, so only the next two sends are checked to
		// add nothing.
		int before = StubServer.records("microdiary").size();
		login("nobody", "pass123");
		open();
		type("记录");
		send();
		assertFalse(screen.isFinishing());
		assertEquals("网络错误，上传失败", ShadowToast.getTextOfLatestToast());
		// Once `IncomeTest.networkDown()` has run, sending again shows the same toast as the
		// unknown account.
		IncomeTest.networkDown();
		send();
		assertFalse(screen.isFinishing());
		assertEquals("网络错误，上传失败", ShadowToast.getTextOfLatestToast());
		assertEquals(before, StubServer.records("microdiary").size());
	}
}
