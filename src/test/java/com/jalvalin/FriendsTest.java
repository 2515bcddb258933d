/*
 * Drives the friends screens through the simulated phone and checks both what each screen shows
 * and which rows end up in the store. The static filter fields of Users and Users_Search are reset
 * before and after every test, so no test sees filters left by another. The helpers find a list
 * view by its resource name and count only its data rows. Each test logs in, opens an activity by
 * intent, then taps, types, scrolls or picks rows, and asserts on the top activity, the screen
 * text or the store.
 */
package com.jalvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.jalvalin.server.Row;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The friends hub, friend requests, all friends, invitations, the user list and its search. */
public class FriendsTest extends AppTest {

	/** Users and Users_Search keep their filters in statics: each test starts (and leaves them) as a new process would. */
	@Before
	@After
	public void freshFilters() {
		// Each existing key is emptied rather than removed, so the map keeps its key set and only
		// the chosen values go.
		for (String k : Users.filterMap.keySet())
			Users.filterMap.put(k, "");
		// Zero, false, null and the empty string are the values these fields are put back to, and
		// the same values are restored after the test.
		Users.filterCheck = 0;
		Users.userSelected = false;
		Users_Search.aListStatic.clear();
		Users_Search.country_CODE = null;
		Users_Search.stateID = null;
		Users_Search.countryName = "";
	}

	/**
	 * Reads the string from the app's own resources, so the assertions compare against the text
	 * the app itself displays.
	 */
	String s(int id) {
		return app.getString(id);
	}

	AdapterView<?> list(String id) {
		// The id is looked up by its name at runtime, so tests can refer to views with plain
		// strings like "lView".
		View v = phone.top().findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
		// If the named view is not itself an AdapterView, the list is taken to be the child inside
		// it that carries the platform id android.R.id.list.
		return v instanceof AdapterView ? (AdapterView<?>) v : (AdapterView<?>) v.findViewById(android.R.id.list);
	}

	/** Rows of a list, without its headers and footers. */
	int rows(String id) {
		AdapterView<?> l = list(id);
		// Header and footer views wrap the adapter in a HeaderViewListAdapter whose count includes
		// them. Unwrapping it counts only data rows, so 20 friends plus one footer gives 20 here,
		// not 21.
		return l.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount() : l.getAdapter().getCount();
	}

	Row friendOf(Row u, String username) {
		// Name, username and email all derive from one string, so an empty string gives a user
		// with no name at all.
		Row f = store().addUser(username, "pw", username, username + "@mail.test");
		f.set("registered", "1");
		// Both nextId results are parsed as ints, so a non-numeric id throws
		// NumberFormatException. The row takes the larger of the two: with 12 for friends and 15
		// for friend_requests, the friendship gets id 15.
		String id = String.valueOf(Math.max(Integer.parseInt(store().nextId("friends")), Integer.parseInt(store().nextId("friend_requests"))));
		// Only one row is written, with u as user and f as friend.
		store().insert("friends", Row.of("id", id, "user", u.id(), "friend", f.id(), "date", "2024-04-01 10:00:00"));
		return f;
	}

	// ---- the friends hub ----

	@Test
	public void friendsHubOpensInviteRequestsAllFriendsAndPeople() {
		loginAs("ana");
		phone.open(new Intent(app, Friends.class));
		phone.tap(s(R.string.invite_friends));
		assertEquals(Friends_Invite.class, phone.top().getClass());
		// back() returns the phone, so each tap that follows acts on the hub again.
		phone.back().tap(s(R.string.friend_requests));
		assertEquals(Friends_Request.class, phone.top().getClass());
		phone.back().tap(s(R.string.see_all_friends));
		assertEquals(Friend_See_All.class, phone.top().getClass());
		phone.back().tap(s(R.string.people));
		assertEquals(Users.class, phone.top().getClass());
		// With Users on top and a stack of one, opening the people list leaves no hub underneath
		// it.
		assertEquals(1, phone.stack.size());
	}

	// ---- friend requests ----

	@Test
	public void requestsAreListedAndAcceptedOrDeclined() {
		// The store already holds a request to user 1 from user 6, which shows at row 0. This
		// added request from user 5 shows at row 1.
		store().insert("friend_requests", Row.of("from", "5", "to", "1", "date", "2024-04-01 10:00:00"));
		loginAs("ana");
		phone.open(new Intent(app, Friends_Request.class));
		String screen = phone.screen();
		assertTrue(screen, screen.contains("0: fabio") && screen.contains("1: eva"));
		// Accepting row 0 takes that request off the list and makes users 1 and 6 friends.
		phone.row("lView", 0, "btAccept");
		assertEquals(1, rows("lView"));
		assertTrue(store().friends("1", "6"));
		// Declining the one request left empties the list, deletes the request and creates no
		// friendship.
		phone.row("lView", 0, "btDecline");
		assertEquals(0, rows("lView"));
		assertNull(store().find("friend_requests", "from", "5", "to", "1"));
		assertFalse(store().friends("1", "5"));
	}

	// ---- all friends ----

	@Test
	public void allFriendsListedAndSearchBoxFilters() {
		loginAs("ana");
		phone.open(new Intent(app, Friend_See_All.class));
		String screen = phone.screen();
		assertTrue(screen.contains("bruno") && screen.contains("carla"));
		// The filter ignores case: upper-case "CAR" still matches one friend.
		phone.type("edSearch", "CAR");
		assertEquals(1, rows("lView"));
		assertTrue(phone.screen().contains("carla"));
		phone.type("edSearch", "");
		assertEquals(2, rows("lView"));
	}

	@Test
	public void friendsComeTwentyAPageAndRowsWithoutNameSurviveTheSearch() {
		Row ana = store().userByName("ana");
		for (int i = 10; i < 30; i++)
			friendOf(ana, "user" + i);
		// This friend has an empty username, name and email, and the search below must still work
		// with it present.
		friendOf(ana, "");
		loginAs("ana");
		phone.open(new Intent(app, Friend_See_All.class));
		// The two seeded friends plus the 21 added here make 23, and the first page holds 20 of
		// them.
		assertEquals(20, rows("lView"));
		phone.scroll("lView");
		// One scroll loads the remaining 3, and a second scroll loads nothing more.
		assertEquals(23, rows("lView"));
		phone.scroll("lView");
		assertEquals(23, rows("lView"));
		assertTrue(phone.screen().contains(s(R.string.no_friend_found)));
		phone.back().type("edSearch", "user2");
		// "user2" matches user20 through user29, ten rows. The nameless friend neither matches nor
		// breaks the filter.
		assertEquals(10, rows("lView"));
	}

	// ---- invitations ----

	@Test
	public void inviteBySmsFacebookAndTwitter() {
		// The first contact has two numbers and the second has none, which gives the failure case
		// at the end.
		phone.contact("Maria", "555-1234", "555-9876").contact("Joao");
		loginAs("ana");
		phone.open(new Intent(app, Friends_Invite.class));
		phone.tap(s(R.string.invite_from_contacts)).pick("Maria");
		// phone.outside collects intents that leave the app, so its last element is the one the
		// tap just sent.
		Intent sms = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Both numbers of the contact go into one smsto URI, joined by a semicolon.
		assertEquals("smsto:555-1234;555-9876", sms.getData().toString());
		assertTrue(sms.getStringExtra("sms_body").startsWith(s(R.string.check_app)));

		phone.tap(s(R.string.share_this_app));
		assertTrue(phone.outside.get(phone.outside.size() - 1).getData().toString().startsWith("https://www.facebook.com/sharer/"));
		phone.tap(s(R.string.share_on_twitter));
		assertTrue(phone.outside.get(phone.outside.size() - 1).getData().toString().startsWith("https://twitter.com/intent/tweet?text="));
		// After both share buttons, the invite screen is still on top.
		assertEquals(Friends_Invite.class, phone.top().getClass());

		int sent = phone.outside.size();
		phone.tap(s(R.string.invite_from_contacts)).pick("Joao");
		// Picking a contact with no number still adds exactly one outgoing intent, and the
		// phone-not-found message appears.
		assertEquals(sent + 1, phone.outside.size());
		assertTrue(phone.screen().contains(s(R.string.phone_not_found)));
	}

	// ---- the user list and its search ----

	@Test
	public void usersListedAndFilteredByGenderAndCountry() {
		loginAs("ana");
		// Opened with the "search" extra set to "1", the list shows the four users the fixture
		// makes visible to this user.
		phone.open(new Intent(app, Users.class).putExtra("search", "1"));
		assertEquals(4, rows("lView"));
		// Country entries in the picker are tapped with two leading spaces. The country field
		// later shows the chosen name with one leading space.
		phone.tap(s(R.string.prof_filters)).tap("tvGender").tap(s(R.string.man)).tap("tvCountry").tap("  Brazil").tap(s(R.string.search));
		assertEquals(Users.class, phone.top().getClass());
		String screen = phone.screen();
		assertEquals(2, rows("lView"));
		assertTrue(screen.contains("bruno") && screen.contains("fabio"));
	}

	@Test
	public void usersFilteredByStateCityAndAgeKeepTheCountryWhenReopened() {
		loginAs("ana");
		phone.open(new Intent(app, Users.class).putExtra("search", "1"));
		phone.tap(s(R.string.prof_filters)).tap("tvGender").tap(s(R.string.woman)).tap("tvCountry").tap("  Spain").tap("tvCity")
				.tap("Madrid").tap("tvCity1").tap("Madrid").tap("agePicker2").tap("25").tap(s(R.string.search));
		// No user matches gender, country, state, city and age together, so the list is empty and
		// the no-result message shows.
		assertEquals(0, rows("lView"));
		assertTrue(phone.screen().contains(s(R.string.no_result_search)));

		phone.back().tap(s(R.string.prof_filters));
		// Reopening the filters keeps the country, because it lives in the static fields reset in
		// freshFilters.
		assertEquals(" Spain", ((TextView) phone.view("tvCountry")).getText().toString());
		phone.tap("tvCity").tap("Madrid").tap(s(R.string.search));
		// Picking only the state again and searching yields one user.
		assertEquals(1, rows("lView"));
		assertTrue(phone.screen().contains("carla"));
	}

	@Test
	public void findingAUserByNameOpensHisProfile() {
		loginAs("ana");
		phone.open(new Intent(app, Users.class).putExtra("search", "1"));
		phone.tap(s(R.string.prof_filters)).tap(s(R.string.find_user)).type("edSearch", "fab");
		// The 2000 ms wait lets the delayed name search run before the text is extended to "fabi".
		phone.settle(2000);
		phone.type("edSearch", "fabi").row("lView", 0);
		assertEquals(My_Profile.class, phone.top().getClass());
		// The first result opens the profile of user 6, whose id is passed as the U_ID extra.
		assertEquals("6", phone.top().getIntent().getStringExtra("U_ID"));
		phone.back();
		assertEquals(1, rows("lView"));
		assertTrue(phone.screen().contains("fabio"));
		// the name is not kept for a search by the other filters
		phone.tap(s(R.string.prof_filters)).tap(s(R.string.search));
		// With the name dropped, the filter search returns all four users again.
		assertEquals(4, rows("lView"));
		assertTrue(phone.screen().contains("carla"));
	}
}
