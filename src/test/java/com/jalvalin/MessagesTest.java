/*
 * Exercises messaging and notifications: the conversation list, a chat, composing to several
 * recipients, the web chat room, the notification list and the photo or video screens a
 * notification opens. Each test seeds or reads rows through store(), drives the UI through phone
 * and checks both screen text and the rows written. Timing matters in several tests: the main
 * looper is advanced or phone.settle is called so that periodic refreshes and delayed searches
 * finish before an assertion. The helpers return a table's last row and insert unseen
 * notifications dated now.
 */
package com.jalvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalvalin.server.Row;
import com.jalvalin.server.Store;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;

/** Conversations, a chat, a new message, the web chat room, notifications, a photo or video from a notification. */
public class MessagesTest extends AppTest {

	Row last(String table) {
		// The tests treat the final element as the row just written. On an empty table, get(-1)
		// throws IndexOutOfBoundsException.
		List<Row> t = store().table(table);
		return t.get(t.size() - 1);
	}

	Row notification(String to, String from, String type, String element, String text) {
		// Each notification is stored unseen ("0") and dated with the current time.
		return store().insert("notifications", Row.of("user", to, "from", from, "type", type, "element", element, "text", text, "date", Store.now(), "seen", "0"));
	}

	@Test
	public void e1_conversationsListPolledAndOneRemoved() {
		loginAs("ana");
		phone.open(new Intent(app, Messages.class));
		String s = phone.screen();
		// Conversations list newest first, each showing date, the other user's name and a message
		// body.
		assertTrue(s, s.contains("0: 2024-03-06 19:40:00 | Carla Ruiz | See you at the event?") && s.contains("1: 2024-03-05 09:05:00 | Bruno Lima | Hi Bruno, all good?"));
		assertFalse(s, s.contains("Lunch tomorrow?"));
		store().insert("messages", Row.of("parent", "1", "from", "2", "to", "1", "body", "Still there?", "date", Store.now()));
		// Advancing the main looper by 61 seconds of fake time lets a pending refresh of up to a
		// minute fire. settle then lets the reload finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		phone.settle(500);
		assertTrue(phone.screen().contains("Bruno Lima | Still there?"));
		// A swipe on row 0 exposes removeBtn, which asks for confirmation before anything is
		// removed.
		phone.swipe("lViewUser", 0).tap("removeBtn");
		assertTrue(phone.screen().contains(app.getString(R.string.remove_msg_alert)));
		phone.tap("OK");
		assertFalse(phone.screen().contains("Bruno Lima"));
		// The messages of conversation 1 are still in the store after removal. Each one is flagged
		// delFrom when user 1 sent it, or delTo when user 1 received it.
		for (Row m : store().where("messages", "parent", "1"))
			assertTrue(m.is(m.s("from").equals("1") ? "delFrom" : "delTo"));
	}

	@Test
	public void e2_chatReadAndAnsweredWithAnEmoji() {
		loginAs("ana");
		phone.open(new Intent(app, Messages.class));
		phone.row("lViewUser", 0);
		assertEquals(Chat.class, phone.top().getClass());
		assertTrue(phone.screen().contains("[txt_title] Carla Ruiz"));
		assertTrue(phone.screen().contains("0: See you at the event?"));
		// The emoji is written as its UTF-16 surrogate pair for U+1F600, and the stored body must
		// keep both halves.
		phone.type("editTextSend", "Sure ").keyboard().tap("emojiBt").tap("\uD83D\uDE00").keyboard().tap("Send");
		assertTrue(phone.screen().contains("1: Sure \uD83D\uDE00"));
		Row m = last("messages");
		// The chat with user 3 is conversation 3, so the reply records parent 3, from 1 and to 3.
		assertEquals("3|1|3|Sure \uD83D\uDE00", m.s("parent") + "|" + m.s("from") + "|" + m.s("to") + "|" + m.s("body"));
		Row n = last("notifications");
		// Sending also notifies user 3 with type "message", and the element is the conversation
		// id.
		assertEquals("3|1|message|3", n.s("user") + "|" + n.s("from") + "|" + n.s("type") + "|" + n.s("element"));
	}

	@Test
	public void e3_newMessageToTwoRecipientsChosenByTyping() {
		loginAs("ana");
		phone.open(new Intent(app, Messages.class));
		phone.tap("Compose").type("edComment", "Party on Friday").tap("Add recipient");
		phone.type("edSearch", "bru").settle(2000);
		// Each 2000 ms wait lets the delayed user search run, and picking row 0 adds that user as
		// a recipient. back() then returns to the compose screen.
		phone.row("lView", 0).type("edSearch", "car").settle(2000);
		phone.row("lView", 0).back();
		String s = phone.screen();
		assertTrue(s, s.contains("0: bruno | Remove") && s.contains("1: carla | Remove"));
		phone.tap("Send");
		assertEquals(Messages.class, phone.top().getClass());
		s = phone.screen();
		assertTrue(s, s.contains("Bruno Lima | Party on Friday") && s.contains("Carla Ruiz | Party on Friday"));
		List<Row> sent = store().where("messages", "body", "Party on Friday");
		assertEquals(2, sent.size());
		for (Row m : sent)
			assertEquals(m.id(), m.s("parent"));
	}

	String page(String url) throws Exception {
		// Reads the whole response and decodes it as UTF-8. An unreachable URL or an HTTP error
		// throws, and the test fails.
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void e4_webChatRoomPageOfTheUser() throws Exception {
		loginAs("ana");
		prefs().edit().putString("pwd", "secret").commit();
		phone.open(new Intent(app, Chat_Screen.class));
		String url = shadowOf((WebView) phone.view("chatView")).getLastLoadedUrl();
		// The loaded URL must carry that exact function value. The page it serves must name the
		// logged-in user by display name and username.
		assertTrue(url, url.contains("function=c3RhcnRDaGF0"));
		assertTrue(page(url).contains("Ana Souza (ana)"));
	}

	Intent fromHome() {
		// Mimics the extras the home screen hands over. The counts are strings, so the screen must
		// read them with getStringExtra; an int extra would come back null.
		return new Intent(app, Notifications.class).putExtra("notiCount", "3").putExtra("friendCount", "1").putExtra("msgCount", "1").putExtra("totalCount", "3");
	}

	@Test
	public void e5_notificationsListedRefreshedAndOpened() {
		loginAs("ana");
		phone.open(fromHome());
		assertTrue(phone.screen().contains("1: Carla Ruiz accepted your friend request"));
		notification("1", "2", "message", "1", "Bruno Lima sent you a message");
		// A pull-to-refresh shows the new notification at row 1 and pushes the older one down to
		// row 2.
		String s = phone.pull("lView").screen();
		assertTrue(s, s.contains("1: Bruno Lima sent you a message") && s.contains("2: Carla Ruiz accepted your friend request"));
		phone.row("lView", 1);
		assertEquals(Chat.class, phone.top().getClass());
		assertTrue(phone.screen().contains("[txt_title] Bruno Lima"));
		assertTrue(phone.screen().contains("1: Hi Bruno, all good?"));
		// Two backs close the chat and return to the list. The friend-accepted row then opens the
		// profile of user 3.
		phone.back().back().row("lView", 2);
		assertEquals("3", phone.top().getIntent().getStringExtra("U_ID"));
	}

	@Test
	public void e6_photoFromANotificationLikedAndCommented() {
		loginAs("ana");
		Row pic = store().insert("pictures", Row.of("user", "1", "date", Store.now()));
		store().insert("likes", Row.of("picture", pic.id(), "user", "2"));
		// The notification's element is the picture id, which the photo screen opens. User 2
		// already likes this picture of user 1.
		notification("1", "2", "picturelike", pic.id(), "Bruno Lima likes your picture");
		phone.open(fromHome());
		phone.row("lView", 1);
		assertEquals(Noti_pik.class, phone.top().getClass());
		assertTrue(phone.screen().contains("Bruno Lima " + app.getString(R.string.likes_this)));
		phone.tap("tvlikeCount");
		// Tapping the like count adds user 1's like, giving 2, and the button turns to unlike.
		assertTrue(phone.screen().contains("2 " + app.getString(R.string.like_people)));
		assertTrue(phone.screen().contains("[tvlikeCount] " + app.getString(R.string.unlike)));
		phone.type("edComment", "Thanks!").tap(app.getString(R.string.send));
		assertTrue(phone.screen().contains("Thanks!"));
		assertEquals(2, store().where("likes", "picture", pic.id()).size());
		assertEquals("Thanks!", store().find("comments", "picture", pic.id()).s("text"));
	}

	@Test
	public void e6_videoFromANotificationLikedAndCommented() {
		loginAs("bruno");
		phone.open(fromHome());
		assertTrue(phone.screen().contains("1: Carla Ruiz likes your video"));
		phone.row("lView", 1);
		assertEquals(Noti_video.class, phone.top().getClass());
		assertTrue(phone.screen().contains("Campinas by night"));
		assertTrue(phone.screen().contains("Carla Ruiz " + app.getString(R.string.likes_this)));
		phone.tap("tvlikeCount");
		assertTrue(phone.screen().contains("2 " + app.getString(R.string.like_people)));
		phone.type("edComment", "Thank you").tap(app.getString(R.string.send));
		assertTrue(phone.screen().contains("Thank you"));
		// The fixture already notifies user 2 of a like on video 1, and the like row itself must
		// exist.
		assertTrue(store().find("likes", "video", "1", "user", "2") != null);
		assertEquals("Thank you", store().find("comments", "video", "1").s("text"));
	}

	boolean highlighted(int row) {
		// getChildAt counts only the rows on screen, so row must be visible. Otherwise it returns
		// null and the next call throws.
		android.graphics.drawable.Drawable d = ((ListView) phone.view("lViewUser")).getChildAt(row).getBackground();
		// A row counts as highlighted only if its background is a ColorDrawable of exactly the
		// highlight color. Any other drawable, or none, is false.
		return d instanceof ColorDrawable && ((ColorDrawable) d).getColor() == app.getColor(R.color.msg_highlight_color);
	}

	@Test
	public void unreadCountFeedsTheBadgeUntilTheConversationIsRead() {
		loginAs("ana");
		phone.open(new Intent(app, Home.class));
		// One unread conversation gives a badge of 1.
		assertTrue(phone.screen().contains("[badgeTextMsg] 1"));
		phone.tap("Messages");
		assertTrue(highlighted(0));
		assertFalse(highlighted(1));
		phone.row("lViewUser", 0).type("editTextSend", "Yes!").tap("Send").back();
		// Replying inside the conversation marks it read, so its row loses the highlight.
		assertFalse(highlighted(0));
		phone.open(new Intent(app, Home.class));
		// With nothing unread, the badge has no text at all rather than showing 0.
		assertFalse(phone.screen().contains("[badgeTextMsg]"));
	}

	@Test
	public void aReplyStaysInItsConversationAndGoesToTheOtherUser() {
		loginAs("ana");
		// User 1 has no conversation with user 6 yet, so this first message starts one.
		phone.open(new Intent(app, Compose_Message.class).putExtra("U_ID", "6").putExtra("usrname", "fabio"));
		phone.type("edComment", "Hi Fabio").tap("Send");
		Row first = last("messages");
		phone.open(new Intent(app, Messages.class));
		phone.row("lViewUser", 0).type("editTextSend", "Are you there?").tap("Send");
		Row reply = last("messages");
		// The reply is sent to user 6, the other party, and stays in the conversation the first
		// message opened.
		assertEquals(first.id() + "|6", reply.s("parent") + "|" + reply.s("to"));
	}

	@Test
	public void notificationsComeTenAPageNewestFirstUntilTheEnd() {
		loginAs("ana");
		for (int i = 1; i <= 12; i++)
			notification("1", "2", "postlike", "1", "Like " + i).set("date", "2024-04-" + (10 + i) + " 10:00:00");
		phone.open(new Intent(app, Notifications.class));
		String s = phone.screen();
		// The list holds 12 rows: ten notifications at rows 1 to 10, plus two rows that are not
		// notifications.
		assertTrue(s, s.contains("list [list] 12 rows") && s.contains("1: Like 12") && s.contains("10: Like 3"));
		s = phone.scroll("lView").screen();
		// User 1 has 13 notifications: these 12 plus one from the fixture. The second page adds
		// the last 3, and the fixture's friend-accept notification lands at row 13.
		assertTrue(s, s.contains("list [list] 15 rows") && s.contains("13: Carla Ruiz accepted your friend request"));
		s = phone.scroll("lView").screen();
		// A scroll past the end adds no row and does not show the no-notification text.
		assertTrue(s, s.contains("list [list] 15 rows") && !s.contains(app.getString(R.string.no_notification)));
	}

	@Test
	public void blockedUsersCannotMessageAndTheirNotificationsAreHidden() {
		loginAs("fabio");
		phone.open(new Intent(app, Compose_Message.class).putExtra("U_ID", "3").putExtra("usrname", "carla"));
		phone.type("edComment", "Hello Carla").tap("Send");
		// The fixture has a block between users 6 and 3, so the send fails with the chat-failure
		// message.
		assertTrue(phone.screen().contains(app.getString(R.string.chat_fail)));
		notification("3", "6", "postlike", "1", "Fabio Rossi likes your post");
		loginAs("carla");
		phone.open(fromHome());
		// A notification from the blocked user is left out, so user 3's list is empty.
		assertTrue(phone.screen().contains(app.getString(R.string.no_notification)));
	}
}
