/*
 * Builds login and home-screen models with Model.create from JSON literals shaped like server
 * packets, then checks the fields and helpers their callers read. Before each test, a
 * SquidApplication is installed whose base context is the Robolectric application, because failure
 * messages are resolved through the shared application. Each test parses its own JSON, so the
 * tests share no model state. The cases cover a parcel round trip, absent optional keys,
 * seconds-to-Date conversion, a required field that is missing, and a model rebuilt from its own
 * string form.
 */
package ata.squid.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import android.os.Parcel;

import ata.core.ATAApplication;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.ErrorMessage;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.Message;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.UserGroupMissionInstances;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.player.EquipmentSlot;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.InventoryUpdateWithResult;
import ata.squid.core.models.player.MaxSlot;
import ata.squid.core.models.player.UserBuyItemCount;
import ata.squid.core.models.rewarded_video.RewardedVideoPlacementState;
import ata.squid.core.models.store.MarketplaceSection;
import ata.squid.core.models.targeted_offers.TargetedOfferPacket;
import ata.squid.core.models.user.AccountDeletionRequest;
import ata.squid.core.models.user.UserSplitTest;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The models the login and the home screen are built from, filled from JSON shaped as the server
 * sends it, and read the way their callers read them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginPacketModelsTest {

	// Failure messages are looked up through the shared application, so one is set up around the
	// test application's context.
	@Before
	public void shareApplication() throws Exception {
		// Created with new, the application has no base context until one is attached below.
		SquidApplication app = new SquidApplication();
		// mBase is ContextWrapper's private base context. It is set by reflection because nothing
		// attaches a context to an application built by hand, and its resource lookups would fail
		// without one.
		Field base = ContextWrapper.class.getDeclaredField("mBase");
		base.setAccessible(true);
		base.set(app, RuntimeEnvironment.getApplication());
		// Both static references are assigned because ATAApplication and SquidApplication each
		// keep their own sharedApplication field.
		ATAApplication.sharedApplication = app;
		SquidApplication.sharedApplication = app;
	}

	@Test
	public void startupNoticeSurvivesTheTripToItsScreen() throws Exception {
		StartupNotice notice = Model.create(StartupNotice.class, new JSONObject(
				"{\"type\":1,\"text\":\"Down for maintenance\",\"url\":\"http://127.0.0.1/news\","
						+ "\"action_text\":\"Read\",\"dont_show_again_button\":true,\"promotion_id\":7}"));

		// The notice is written to a fresh Parcel, then the read position is rewound to 0 before
		// the creator reads it, as its screen receives it. Without the rewind, reading would start
		// after the written data.
		Parcel parcel = Parcel.obtain();
		notice.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		StartupNotice shown = StartupNotice.CREATOR.createFromParcel(parcel);

		assertEquals(1, shown.type);
		assertEquals("Down for maintenance", shown.text);
		assertEquals("http://127.0.0.1/news", shown.url);
		// content_url and any survey flag are absent from the JSON, so they come back as null and
		// false.
		assertNull(shown.contentUrl);
		assertTrue(shown.dontShowAgainButton);
		assertFalse(shown.isSurvey);
		assertEquals(7, shown.promotionId);
	}

	@Test
	public void aGuildSentWithoutItsItemListsHasAnEmptyShowcase() throws Exception {
		// The guild JSON has no showcase item lists at all. The check is that the getter then
		// returns an empty collection that callers can query, rather than failing.
		Guild guild = Model.create(Guild.class, new JSONObject("{\"name\":\"Iron Wolves\",\"description\":\"\",\"id\":1,"
				+ "\"required_stats\":0,\"join_policy\":0,\"owner_id\":1,\"allow_join\":true,\"permanent_limit\":10,"
				+ "\"max_permanent_limit\":20,\"auto_kick_time\":0}"));
		assertTrue(guild.getGuildShowcaseItems().isEmpty());
	}

	@Test
	public void playerPacketModels() throws Exception {
		// One packet holds several sections under the keys the login packet uses. Each section is
		// pulled out and parsed on its own.
		JSONObject packet = new JSONObject("{"
				+ "\"user_split_tests\":{\"recaptcha\":{\"name\":\"recaptcha\",\"variation\":1}},"
				+ "\"user_buy_item_counts\":[{\"item_id\":5,\"count\":2,\"reset_date\":1700003600}],"
				+ "\"timer_item_max_slots\":[{\"position\":1,\"max_slots\":3}],"
				+ "\"equipment_locations\":[{\"world\":1,\"location\":4,\"last_checked\":1700000000}],"
				+ "\"account_deletion_request\":{\"request_date\":1700000000,\"deletion_date\":1702592000},"
				+ "\"rewarded_video_placements\":{\"regen\":{\"can_watch\":true,\"can_skip\":false,"
				+ "\"available_watches\":2,\"max_watches\":5,\"next_watch_time\":1700000600}},"
				+ "\"targeted_offers\":{\"has_new_offers\":true,\"targeted_offers\":[],\"targeted_offers_iap\":[]}}");

		UserSplitTest splitTest = Model.create(UserSplitTest.class,
				packet.getJSONObject("user_split_tests").getJSONObject("recaptcha"));
		assertEquals("recaptcha", splitTest.name);
		// The variation sent is 1, and effectiveVariation reports it unchanged here.
		assertEquals(1, splitTest.effectiveVariation());

		UserBuyItemCount bought = Model.create(UserBuyItemCount.class, packet.getJSONArray("user_buy_item_counts").getJSONObject(0));
		assertEquals(5, bought.itemId);
		assertEquals(2, bought.count);
		// reset_date stays a plain long in seconds, unlike the Date fields checked below.
		assertEquals(1700003600L, bought.resetDate);

		assertEquals(3, Model.create(MaxSlot.class, packet.getJSONArray("timer_item_max_slots").getJSONObject(0)).maxSlots);
		EquipmentSlot slot = Model.create(EquipmentSlot.class, packet.getJSONArray("equipment_locations").getJSONObject(0));
		assertEquals(4, slot.location);
		assertEquals(1700000000L, slot.lastChecked);

		AccountDeletionRequest deletion = Model.create(AccountDeletionRequest.class, packet.getJSONObject("account_deletion_request"));
		// Dates arrive in seconds and the Date holds milliseconds: 1702592000 s times 1000 gives
		// 1702592000000 ms.
		assertEquals(1702592000000L, deletion.deletionDate.getTime());

		// rewarded_video_placements is an object keyed by placement name, so it is built into a
		// map from name to state rather than into one model.
		ImmutableMap<String, RewardedVideoPlacementState> placements = JSONObjects.buildImmutableMap(
				packet.getJSONObject("rewarded_video_placements"), null, String.class, RewardedVideoPlacementState.class);
		assertTrue(placements.get("regen").canWatch);
		assertEquals(5, placements.get("regen").maxWatches);
		// next_watch_time goes through the same seconds-to-milliseconds step: 1700000600 becomes
		// 1700000600000.
		assertEquals(1700000600000L, placements.get("regen").nextWatchTime.getTime());

		TargetedOfferPacket offers = Model.create(TargetedOfferPacket.class, packet.getJSONObject("targeted_offers"));
		assertTrue(offers.hasNewOffers);
		assertTrue(offers.targetedOffersIap.isEmpty());
	}

	@Test
	public void inventoryUpdateTakesTheItemUpdatesOfAPacket() throws Exception {
		InventoryUpdate update = Model.create(InventoryUpdate.class, new JSONObject(
				"{\"user_item_updates\":[{\"id\":12,\"count\":3,\"world\":1,\"location\":4}],\"bank_account\":{\"balance\":10}}"));
		// The single update carries a world and a location. Its whole count of 3 is reported as
		// equipped, and the item as in use.
		assertEquals(1, update.userItemUpdates.size());
		assertEquals(12, update.userItemUpdates.get(0).id);
		assertEquals(3, update.userItemUpdates.get(0).getEquippedCount());
		assertTrue(update.userItemUpdates.get(0).isItemInUse());

		// This packet shape names the item by item_id instead of id and sends no location. The id
		// still reads 13, and the item is not in use.
		InventoryUpdateWithResult enchanted = Model.create(InventoryUpdateWithResult.class, new JSONObject(
				"{\"user_item_updates\":[{\"item_id\":13,\"count\":1}],\"result\":1,\"description\":\"Enchanted\"}"));
		assertEquals(13, enchanted.userItemUpdates.get(0).id);
		assertFalse(enchanted.userItemUpdates.get(0).isItemInUse());
		assertEquals("Enchanted", enchanted.description);
	}

	@Test
	public void itemUpdateMissingItsCountFailsAsAnInvalidResponse() throws Exception {
		try {
			// The count is required. An update holding only an id makes the whole packet fail with
			// ModelException, and fail() is reached only if no exception is thrown.
			Model.create(InventoryUpdate.class, new JSONObject("{\"user_item_updates\":[{\"id\":12}]}"));
			fail();
		} catch (ModelException e) {
			// The exception message must equal the invalid-response text, which is resolved
			// through the shared application set up before the test.
			assertEquals(ErrorMessage.INVALID_RESPONSE.getMessage().toString(), e.getMessage());
		}
	}

	@Test
	public void chatMessageCarriesThePlayerAvatar() throws Exception {
		Message message = Model.create(Message.class, new JSONObject("{\"id\":3,\"username\":\"tester\",\"region\":1,"
				+ "\"message\":\"hi\",\"timestamp\":1700000000,\"user_data\":{\"avatar_type\":2,\"avatar_id\":40,"
				+ "\"class_id\":1,\"superpower_expire_date\":1700086400}}"));
		// The nested user_data object is parsed into userData. Its superpower expiry stays in
		// seconds.
		assertEquals(2, message.userData.avatarType);
		assertEquals(40, message.userData.avatarId);
		assertEquals(1700086400L, message.userData.superpowerExpireDate);
	}

	@Test
	public void groupMissionInstanceComesBackFromItsString() throws Exception {
		UserGroupMissionInstances instances = Model.create(UserGroupMissionInstances.class, new JSONObject(
				"{\"global_instance\":{\"id\":8,\"group_mission_id\":2,\"group_mission_title\":\"Siege\",\"group_id\":4,"
						+ "\"group_name\":\"Wolves\",\"start_date\":1700000000,\"end_date\":1700007200,"
						+ "\"completed\":false,\"forfeit\":false}}"));
		GroupMissionInstance instance = instances.globalInstance;
		assertEquals(2, instance.groupMissionId);
		// group_instance is absent from the JSON, so that side stays null.
		assertNull(instances.groupInstance);

		// The best-time board hands an instance to the details screen as its string.
		GroupMissionInstance passed = Model.create(GroupMissionInstance.class, new JSONObject(instance.toString()));
		assertEquals("Wolves", passed.groupName);
		// Start and end survive the round trip: 1700007200 minus 1700000000 gives 7200 seconds.
		assertEquals(7200L, passed.endDate - passed.startDate);
		assertEquals(8, passed.id);
	}

	@Test
	public void marketplaceSectionsOfTheTechTree() throws Exception {
		JSONArray sections = new JSONArray("[{\"id\":1,\"type\":\"3,5\",\"header\":\"Weapons\",\"active\":true,"
				+ "\"start_date\":0,\"end_date\":0,\"sort_rank\":2,\"expiration_check\":false,\"combined_section\":true,"
				+ "\"from_marketplace_features\":false},{\"id\":2,\"type\":\"item_essential\",\"sort_type\":\"feature\","
				+ "\"active\":true,\"start_date\":0,\"end_date\":1700003600,\"sort_rank\":5,\"expiration_check\":true,"
				+ "\"combined_section\":false,\"from_marketplace_features\":true}]");
		MarketplaceSection combined = Model.create(MarketplaceSection.class, sections.getJSONObject(0));
		assertTrue(combined.combinedSection);
		// type is kept as the raw comma-separated string "3,5", which callers split into 2
		// entries. sort_type is absent, so sortType is null.
		assertEquals(2, combined.type.split(",").length);
		assertNull(combined.sortType);

		MarketplaceSection featured = Model.create(MarketplaceSection.class, sections.getJSONObject(1));
		assertTrue(featured.fromMarketplaceFeatures);
		// The sort_type "feature" is stored as the string that SortType.FEATURE names. The missing
		// header stays null.
		assertEquals(MarketplaceSection.SortType.FEATURE.getName(), featured.sortType);
		assertEquals(1700003600L, featured.endDate);
		assertNull(featured.header);
	}
}
