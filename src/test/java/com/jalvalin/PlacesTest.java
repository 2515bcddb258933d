/*
 * Covers the screens that depend on location: nearby users on the Mapa map, places near a
 * position, place search by country, state and category, place and event details with ratings and
 * comments, event search by date and country, and city lookup. Location is simulated by granting
 * permission and setting a fix both before and after a screen opens. Static fields holding the
 * last position and the filters are reset around every test. Event dates are rewritten relative to
 * today, so the date assertions do not age, and map markers are read from the fragment's
 * GoogleMap.
 */
package com.jalvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jalvalin.server.Row;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The map of nearby users, places, events and the location search. */
public class PlacesTest extends AppTest {
	/**
	 * The position the phone reports in most tests. The map later stores it as the user's lat,
	 * which reads back as "-23.5505".
	 */
	static final double LAT = -23.5505, LNG = -46.6333;

	/** Where the app keeps the last position and the filters (statics): not left to other tests. */
	@Before
	@After
	public void forgetPosition() {
		Splash.mainLoc = null;
		Mapa.filterCheck = 0;
		Places_List.search2 = 0;
		// The chained assignment sets both coordinates to null.
		Places.lat = Places.lng = null;
	}

	Row user(String name, String sex, double lat, double lng) {
		// The coordinates go in as doubles, and every user made here gets the same relation,
		// orientation and country 1.
		return store().insert("users", Row.of("username", name, "name", name, "sex", sex, "relation", "Soltero", "orientation", "Homosexual", "country", "1", "lat", lat, "lng", lng));
	}

	/** The map as the user opens it, the phone here with its location on. */
	Mapa openMap(String user) {
		loginAs(user);
		// Permission is granted before any fix is set. The fix is set again after opening, so one
		// exists when the activity starts and a fresh one arrives while it runs.
		phone.grant();
		phone.location(LAT, LNG);
		phone.open(new Intent(app, Mapa.class));
		phone.location(LAT, LNG);
		return (Mapa) phone.top();
	}

	static GoogleMap map(FragmentActivity a) {
		// Looks up the SupportMapFragment by its R.id.mapView id and returns its GoogleMap, whose
		// markers the tests inspect.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
	}

	static Marker marker(GoogleMap g, String title) {
		for (Marker m : g.getMarkers())
			if (title.equals(m.getTitle()))
				return m;
		// Throws AssertionError naming the title, so a missing marker fails the test with a
		// readable message.
		throw new AssertionError("no marker " + title);
	}

	String text(String id) {
		return ((TextView) phone.view(id)).getText().toString();
	}

	boolean shows(String text) {
		return phone.screen().contains(text);
	}

	static String day(int fromToday) {
		// LocalDate.toString gives yyyy-MM-dd, so day(10) is the ISO date ten days from today.
		return LocalDate.now().plusDays(fromToday).toString();
	}

	void eventsFromToday() {
		// Each pair gives start and end offsets in days from today: one event ended yesterday, one
		// runs 10 to 11 days ahead, one 40 to 46 days ahead, and one falls on day 100.
		int[][] days = { { -10, -1 }, { 10, 11 }, { 40, 46 }, { 100, 100 } };
		for (int i = 0; i < days.length; i++)
			store().byId("events", "500" + (i + 1)).set("dateFrom", day(days[i][0])).set("dateTo", day(days[i][1]));
	}

	void pickDate(String field, int fromToday) {
		LocalDate d = LocalDate.now().plusDays(fromToday);
		phone.tap(field);
		((DatePickerDialog) phone.dialog()).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		phone.tap("android:button1");
	}

	// ---- the map of nearby users ----

	@Test
	public void mapShowsNearbyUsersAsPhotosAndClustersWithTheirList() {
		user("iris", "Mujer", -23.5561, -46.6391);
		Row jon = user("jon", "Hombre", -23.5470, -46.6300);
		Mapa mapa = openMap("ana");
		// Answering "always" stores the phone position in the user's row.
		phone.tap(app.getString(R.string.location_alert_always));
		assertEquals("-23.5505", store().userByName("ana").s("lat"));
		GoogleMap g = map(mapa);
		// There are two markers: one for jon alone, and one titled see_more_users that groups the
		// users close together.
		assertEquals(2, g.getMarkers().size());
		// Opening the group's info window lists the users it holds.
		g.clickInfoWindow(marker(g, app.getString(R.string.see_more_users)));
		phone.settle(500);
		assertTrue(shows("Bruno Lima") && shows("iris"));
		// A single user's info window opens that user's profile, with the id passed as U_ID.
		g.clickInfoWindow(marker(g, "jon"));
		phone.settle(500);
		assertEquals(My_Profile.class, phone.top().getClass());
		assertEquals(jon.id(), phone.top().getIntent().getStringExtra("U_ID"));
	}

	@Test
	public void nearbyUsersFollowThePhoneAndShowTheirCity() {
		openMap("ana");
		phone.tap(app.getString(R.string.location_alert_always));
		assertTrue(shows("Campinas"));
		phone.back();
		// After the move, the reopened map lists only users near the new position: one shows with
		// her city, and the user near the first position is gone.
		phone.location(40.4168, -3.7038);
		phone.open(new Intent(app, Mapa.class));
		phone.location(40.4168, -3.7038);
		assertTrue(shows("Carla Ruiz") && shows("Madrid"));
		assertFalse(shows("Bruno Lima"));
	}

	@Test
	public void nearbyListKeepsToTheRadiusPagesOnAndFiltersBySex() {
		for (int i = 0; i < 20; i++)
			user("w" + i, "Mujer", LAT + 0.001, LNG);
		user("faraway", "Mujer", LAT + 0.02, LNG);
		openMap("ana");
		phone.tap(app.getString(R.string.location_alert_always));
		assertTrue(shows("w19"));
		// The first page shows w19 but not the seeded nearby user, who only appears once scrolling
		// loads more rows.
		assertFalse(shows("Bruno Lima"));
		phone.scroll("lViewMap");
		assertTrue(shows("Bruno Lima") && shows("w0"));
		assertFalse(shows("faraway"));
		// Filtering by woman keeps the added users and drops the seeded male user.
		phone.tap(app.getString(R.string.filter)).tap(app.getString(R.string.woman)).tap(app.getString(R.string.search));
		assertTrue(shows("w0"));
		assertFalse(shows("Bruno Lima"));
	}

	@Test
	public void notSharingMyPositionHidesMeFromOthers() {
		openMap("bruno");
		phone.tap(app.getString(R.string.location_alert_no));
		// Answering "no" stores "0" as the user's lat.
		assertEquals("0", store().userByName("bruno").s("lat"));
		phone.back();
		// opened again with a fix at hand, it sends nothing before the answer
		openMap("bruno");
		// Even with a fix already set, nothing is sent before the prompt is answered.
		assertEquals("0", store().userByName("bruno").s("lat"));
		phone.back();
		openMap("ana");
		phone.tap(app.getString(R.string.location_alert_always));
		// A user who declined does not appear to others.
		assertFalse(shows("Bruno Lima"));
	}

	// ---- places near me ----

	@Test
	public void placesNearMeShowOnTheMapAndInTheList() {
		loginAs("ana");
		phone.grant();
		phone.location(LAT, LNG);
		Places places = (Places) phone.open(new Intent(app, Places.class));
		phone.location(LAT, LNG);
		assertTrue(shows("Bar da Augusta") && shows("Café Paulista"));
		// Two places are near this position, and each gets one marker.
		GoogleMap g = map(places);
		assertEquals(2, g.getMarkers().size());
		g.clickInfoWindow(marker(g, "Café Paulista"));
		phone.settle(500);
		assertEquals("Café Paulista", text("tvTitle"));
		// The info window opens the place's detail with its title and distance.
		assertEquals("2.6 km", text("tvDistance"));
		// Opening the detail also records a read row for place 4001 and user 1.
		assertNotNull(store().find("reads", "item", "4001", "user", "1"));
	}

	// ---- places by country, state and category ----

	@Test
	public void placesByCountryStateAndCategory() {
		loginAs("ana");
		// The search screen is opened with the "place" extra and an empty list of HashMap rows.
		phone.open(new Intent(app, Places_Search.class).putExtra("place", "1").putExtra("list", new ArrayList<HashMap<String, String>>()));
		phone.tap(app.getString(R.string.country)).tap("Brazil").tap(app.getString(R.string.state)).tap("São Paulo")
				.tap(app.getString(R.string.category)).tap("Bar").tap(app.getString(R.string.search));
		assertEquals(Places_List.class, phone.top().getClass());
		assertTrue(shows("Bar da Augusta"));
		assertFalse(shows("Café Paulista"));
		// The filter button on the result list reopens the choices, and changing only the category
		// swaps the results.
		phone.tap(app.getString(R.string.filter)).tap(app.getString(R.string.category)).tap("Café").tap(app.getString(R.string.search));
		assertTrue(shows("Café Paulista"));
		assertFalse(shows("Bar da Augusta"));
	}

	@Test
	public void placeFiltersNeedAChoiceAndDropTheStateOfAnotherCountry() {
		loginAs("ana");
		phone.open(new Intent(app, Places_Search.class).putExtra("place", "1").putExtra("list", new ArrayList<HashMap<String, String>>()));
		phone.tap(app.getString(R.string.search));
		// Searching with nothing chosen shows the country-or-category warning.
		assertTrue(shows(app.getString(R.string.no_country_category)));
		// A state chosen for one country is dropped when the country changes, so the search
		// returns places in the new country instead of nothing.
		phone.back().tap(app.getString(R.string.country)).tap("Brazil").tap(app.getString(R.string.state)).tap("São Paulo")
				.tap(app.getString(R.string.country)).tap("Spain").tap(app.getString(R.string.search));
		assertTrue(shows("Taberna del Sol"));
		assertFalse(shows(app.getString(R.string.places_not_found)));
		// the list Places opens has no filter lists to hand on: its filter opens empty
		phone.open(new Intent(app, Places_List.class).putExtra("list", new ArrayList<HashMap<String, String>>()));
		// Opened with only an empty list, the result list's filter leads to Places_Search_II, and
		// an empty search there warns the same way.
		phone.tap(app.getString(R.string.filter)).tap(app.getString(R.string.search));
		assertEquals(Places_Search_II.class, phone.top().getClass());
		assertTrue(shows(app.getString(R.string.no_country_category)));
	}

	// ---- a place's detail ----

	@Test
	public void placeDetailIsRatedCommentedAndMarkedRead() {
		loginAs("ana");
		phone.open(new Intent(app, Place_Detail.class).putExtra("id", "4002"));
		assertEquals("Bar da Augusta", text("tvTitle"));
		// Tapping the fourth big star and then rate_big saves a rating of 4 and shows the thanks
		// message.
		phone.tap("ivStar_big4").tap(app.getString(R.string.rate_big));
		assertTrue(shows(app.getString(R.string.feedback_thanks)));
		assertEquals("4", store().find("ratings", "item", "4002", "user", "1").s("rate"));
		// back() dismisses the thanks message before the comment is typed.
		phone.back().type("editTextSend", "Great drinks").tap(app.getString(R.string.send));
		// The new comment shows in the first comment slot.
		assertEquals("Great drinks", text("userComment1"));
		assertNotNull(store().find("item_comments", "item", "4002", "user", "1", "text", "Great drinks"));
		assertNotNull(store().find("reads", "item", "4002", "user", "1"));
	}

	@Test
	public void aRatingChangesTheAverageOnlyOnce() {
		// Another user has already rated 5, so after this user's 4 the average is 4.5.
		store().insert("ratings", Row.of("item", "4001", "user", "2", "rate", "5"));
		loginAs("ana");
		Intent detail = new Intent(app, Place_Detail.class).putExtra("id", "4001").putExtra("dist", "2.6").putExtra("type", "Café");
		phone.open(detail);
		phone.tap("ivStar_big4").tap(app.getString(R.string.rate_big)).back();
		// A copy of the same intent reopens the detail, which then reloads the new average.
		phone.open(new Intent(detail));
		assertEquals(R.drawable.star_full_s, shadowOf(phone.view("ivStar4").getBackground()).getCreatedFromResId());
		// An average of 4.5 shows as four full stars and a half fifth star.
		assertEquals(R.drawable.star_half_s, shadowOf(phone.view("ivStar5").getBackground()).getCreatedFromResId());
		phone.tap("ivStar_big1").tap(app.getString(R.string.rate_big));
		// A second rating from the same user is refused with feedback_same, so the average moves
		// only once.
		assertTrue(shows(app.getString(R.string.feedback_same)));
	}

	// ---- events ----

	@Test
	public void eventsFromTodayAndSearchedByCountry() {
		eventsFromToday();
		loginAs("ana");
		phone.open(new Intent(app, Events.class));
		assertTrue(shows("Carnival Ball | from " + day(10) + " to " + day(11) + " | Costumes welcome."));
		assertTrue(shows("Film Festival Madrid | from " + day(40) + " to " + day(46) + " | Films of the year."));
		assertTrue(shows("Pride Parade São Paulo"));
		// Only three of the four events show, and "Winter Party Lisboa" is not among them.
		assertFalse(shows("Winter Party Lisboa"));
		// The country search ignores case: "spain" still finds the Madrid event.
		phone.type("edCountry", "spain").tap("btSearch");
		assertTrue(shows("Film Festival Madrid"));
		assertFalse(shows("Carnival Ball"));
	}

	@Test
	public void eventSearchByDatesAndItsWrongAndEmptyCases() {
		eventsFromToday();
		loginAs("ana");
		phone.open(new Intent(app, Events.class));
		pickDate("tvDateTo", 20);
		phone.tap("btSearch");
		// An end date 20 days ahead keeps the 10 to 11 day event and drops the 40 to 46 day one.
		assertTrue(shows("Carnival Ball"));
		assertFalse(shows("Film Festival Madrid"));
		pickDate("tvDateFrom", 30);
		pickDate("tvDateTo", 20);
		// A start date after the end date is refused with date_alert.
		assertTrue(shows(app.getString(R.string.date_alert)));
		// An unknown country shows the no-result message.
		phone.back().type("edCountry", "Narnia").tap("btSearch");
		assertTrue(shows(app.getString(R.string.no_result_search)));
	}

	// ---- an event's detail ----

	@Test
	public void eventDetailIsShownAndRated() {
		loginAs("ana");
		FragmentActivity detail = (FragmentActivity) phone.open(new Intent(app, Events_Detail.class).putExtra("id", "5003"));
		assertEquals("Film Festival Madrid", text("tvTitle"));
		assertEquals("Cine Doré", text("tvLocation"));
		// The map's one marker sits at the event's latitude, compared within 1e-9.
		assertEquals(40.4115, map(detail).getMarkers().get(0).getPosition().latitude, 1e-9);
		phone.tap("ivStar_big3").tap(app.getString(R.string.rate_big));
		assertTrue(shows(app.getString(R.string.feedback_thanks)));
		assertEquals("3", store().find("ratings", "item", "5003", "user", "1").s("rate"));
		phone.back().back();
		phone.open(new Intent(app, Events_Detail.class).putExtra("id", "5999"));
		// An id that has no event shows req_failed.
		assertTrue(shows(app.getString(R.string.req_failed)));
	}

	// ---- location search ----

	@Test
	public void locationSearchProposesCitiesAndPlacesByName() {
		loginAs("eva");
		phone.open(new Intent(app, Sign_Up_Two.class));
		// The 1500 ms waits let the delayed lookup run after each query.
		phone.tap("tvCity").type("edSearch", "zzz");
		phone.settle(1500);
		assertTrue(shows(app.getString(R.string.no_result_found)));
		phone.type("edSearch", "rio");
		phone.settle(1500);
		// Suggestions read city, state, country, but picking one puts only the city into tvCity.
		assertTrue(shows("Rio de Janeiro, Rio de Janeiro, Brazil"));
		phone.row("lView", 0);
		assertEquals("Rio de Janeiro", text("tvCity"));
	}
}
