package com.lanterel.app.api;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The game server's HTTP interface (Retrofit; built by {@link ApiClient#get()}). Every answer is
 * the JSON envelope that JsonUtils reads. Routes are "api/<area>/<rest in snake_case>" after the
 * method name, apart from the routes that the code names itself (auth; the bet hall games under
 * "api/bethall/<game>/"). Authorization is the
 * header that JsonUtils.buildAuthHeader gives; SignInterceptor adds it from Prefs when absent.
 */
public interface ApiService {
    @GET("api/arena/bag")
    Call<JsonObject> arenaBag(@Header("Authorization") String token);

    @GET("api/arena/beasts")
    Call<JsonObject> arenaBeasts(@Header("Authorization") String token);

    @POST("api/arena/challenge")
    Call<JsonObject> arenaChallenge(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/arena/sell")
    Call<JsonObject> arenaSell(@Header("Authorization") String token, @Body JsonObject body);

    @POST("/api/auth/attestation/challenge")
    Call<JsonObject> attestationChallenge(@Body JsonObject body);

    @POST("api/attestation/report")
    Call<JsonObject> attestationReport(@Body JsonObject body);

    @POST("/api/auth/attestation/verify")
    Call<JsonObject> attestationVerify(@Body JsonObject body);

    @POST("api/auction/bid")
    Call<JsonObject> auctionBid(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/auction/detail")
    Call<JsonObject> auctionDetail(@Header("Authorization") String token, @Query("auction_id") int auctionId);

    @GET("api/auction/list")
    Call<JsonObject> auctionList(@Header("Authorization") String token);

    @GET("api/auction/my_bids")
    Call<JsonObject> auctionMyBids(@Header("Authorization") String token);

    @POST("api/bank/deposit")
    Call<JsonObject> bankDeposit(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/bank/loan")
    Call<JsonObject> bankLoan(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/bank/loan_repay")
    Call<JsonObject> bankLoanRepay(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/bank/records")
    Call<JsonObject> bankRecords(@Header("Authorization") String token, @Query("page") int page, @Query("page_size") int pageSize, @Query("start_date") String startDate, @Query("end_date") String endDate);

    @GET("api/bank/state")
    Call<JsonObject> bankState(@Header("Authorization") String token);

    @POST("api/bank/withdraw")
    Call<JsonObject> bankWithdraw(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/batch/upgrade_luxury")
    Call<JsonObject> batchUpgradeLuxury(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/betting/switch")
    Call<JsonObject> bettingSwitch();

    @POST("api/bind/phone")
    Call<JsonObject> bindPhone(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/bind/referrer")
    Call<JsonObject> bindReferrer(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/blind/date_blacklist")
    Call<JsonObject> blindDateBlacklist();

    @POST("api/blind/date_blacklist_add")
    Call<JsonObject> blindDateBlacklistAdd(@Body JsonObject body);

    @POST("api/blind/date_blacklist_remove")
    Call<JsonObject> blindDateBlacklistRemove(@Body JsonObject body);

    @POST("api/blind/date_direct")
    Call<JsonObject> blindDateDirect(@Body JsonObject body);

    @GET("api/blind/date_get_settings")
    Call<JsonObject> blindDateGetSettings();

    @GET("api/blind/date_records")
    Call<JsonObject> blindDateRecords(@Query("record_type") String recordType, @Query("offset") int offset, @Query("limit") int limit);

    @POST("api/blind/date_save_settings")
    Call<JsonObject> blindDateSaveSettings(@Body JsonObject body);

    @POST("api/blind/date_start")
    Call<JsonObject> blindDateStart(@Body JsonObject body);

    @GET("api/broadcast/pending")
    Call<JsonObject> broadcastPending(@Query("last_id") long lastId);

    @POST("api/buy/cat")
    Call<JsonObject> buyCat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/buy/item")
    Call<JsonObject> buyItem(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/buy/pet_food")
    Call<JsonObject> buyPetFood(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/buy/pet_medicine")
    Call<JsonObject> buyPetMedicine(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/buy/seed")
    Call<JsonObject> buySeed(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/buy/server_package")
    Call<JsonObject> buyServerPackage(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/call/answer")
    Call<JsonObject> callAnswer(@Body JsonObject body);

    @POST("api/call/cancel")
    Call<JsonObject> callCancel(@Body JsonObject body);

    @POST("api/call/hangup")
    Call<JsonObject> callHangup(@Body JsonObject body);

    @GET("api/call/incoming")
    Call<JsonObject> callIncoming();

    @POST("api/call/invite")
    Call<JsonObject> callInvite(@Body JsonObject body);

    @POST("api/call/keepalive")
    Call<JsonObject> callKeepalive(@Body JsonObject body);

    @POST("api/cancel/account")
    Call<JsonObject> cancelAccount(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/cancel/account_send_code")
    Call<JsonObject> cancelAccountSendCode(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/car/race_bet")
    Call<JsonObject> carRaceBet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/car/race_config")
    Call<JsonObject> carRaceConfig(@Header("Authorization") String token);

    @GET("api/car/race_records")
    Call<JsonObject> carRaceRecords(@Header("Authorization") String token, @Query("page") int page, @Query("limit") int limit, @Query("coin_type") String coinType);

    @GET("api/cat/archive")
    Call<JsonObject> catArchive(@Header("Authorization") String token);

    @POST("api/cat/care")
    Call<JsonObject> catCare(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/cat/info")
    Call<JsonObject> catInfo(@Header("Authorization") String token);

    @POST("api/cat/item_use")
    Call<JsonObject> catItemUse(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/cat/name")
    Call<JsonObject> catName(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/cat/new")
    Call<JsonObject> catNew(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/cat/outing")
    Call<JsonObject> catOuting(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/cat/rank")
    Call<JsonObject> catRank(@Header("Authorization") String token, @Query("kind") String kind);

    @GET("api/cat/shop")
    Call<JsonObject> catShop(@Header("Authorization") String token);

    @POST("api/cat/shop_buy")
    Call<JsonObject> catShopBuy(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/cat/toggle")
    Call<JsonObject> catToggle(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/cat/treat")
    Call<JsonObject> catTreat(@Header("Authorization") String token);

    @POST("api/change/password")
    Call<JsonObject> changePassword(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/chat/admin_session")
    Call<JsonObject> chatAdminSession(@Query("user_id") int userId, @Query("user_type") String userType, @Query("admin_id") int adminId);

    @GET("api/chat/blacklist")
    Call<JsonObject> chatBlacklist(@Query("user_id") int userId, @Query("user_type") String userType);

    @POST("api/chat/blacklist_add")
    Call<JsonObject> chatBlacklistAdd(@Query("user_id") int userId, @Query("user_type") String userType, @Body JsonObject body);

    @GET("api/chat/blacklist_remove")
    Call<JsonObject> chatBlacklistRemove(@Query("user_id") int userId, @Query("user_type") String userType, @Query("blocked_id") int blockedId, @Query("blocked_type") String blockedType);

    @POST("api/chat/friend_add")
    Call<JsonObject> chatFriendAdd(@Query("user_id") int userId, @Query("user_type") String userType, @Body JsonObject body);

    @GET("api/chat/friend_delete")
    Call<JsonObject> chatFriendDelete(@Query("friend_id") int friendId, @Query("friend_type") String friendType, @Query("user_id") int userId, @Query("user_type") String userType);

    @POST("api/chat/friend_handle")
    Call<JsonObject> chatFriendHandle(@Query("user_id") int userId, @Query("user_type") String userType, @Body JsonObject body);

    @GET("api/chat/friend_requests")
    Call<JsonObject> chatFriendRequests(@Query("user_id") int userId, @Query("user_type") String userType, @Query("side") int side);

    @POST("api/chat/friend_update")
    Call<JsonObject> chatFriendUpdate(@Query("user_id") int userId, @Query("user_type") String userType, @Body JsonObject body);

    @GET("api/chat/friends")
    Call<JsonObject> chatFriends(@Query("user_id") int userId, @Query("user_type") String userType);

    @POST("api/chat/mark_read")
    Call<JsonObject> chatMarkRead(@Query("user_id") int userId, @Query("user_type") String userType, @Body JsonObject body);

    @GET("api/chat/messages")
    Call<JsonObject> chatMessages(@Query("session_id") int sessionId, @Query("user_id") int userId, @Query("user_type") String userType, @Query("max_message_id") int maxMessageId, @Query("limit") int limit);

    @GET("api/chat/online_admins")
    Call<JsonObject> chatOnlineAdmins();

    @POST("api/chat/pat")
    Call<JsonObject> chatPat(@Query("user_id") int userId, @Query("user_type") String userType, @Body JsonObject body);

    @GET("api/chat/recall")
    Call<JsonObject> chatRecall(@Query("id") int id, @Query("user_id") int userId, @Query("user_type") String userType);

    @POST("api/chat/send")
    Call<JsonObject> chatSend(@Query("user_id") int userId, @Query("user_type") String userType, @Body JsonObject body);

    @POST("api/chat/session_create")
    Call<JsonObject> chatSessionCreate(@Query("user_id") int userId, @Query("user_type") String userType, @Body JsonObject body);

    @GET("api/chat/session_hide")
    Call<JsonObject> chatSessionHide(@Query("session_id") int sessionId, @Query("user_id") int userId, @Query("user_type") String userType);

    @POST("api/chat/session_setting")
    Call<JsonObject> chatSessionSetting(@Query("session_id") int sessionId, @Query("user_id") int userId, @Query("user_type") String userType, @Body JsonObject body);

    @GET("api/chat/sessions")
    Call<JsonObject> chatSessions(@Query("user_id") int userId, @Query("user_type") String userType);

    @GET("api/chat/unread")
    Call<JsonObject> chatUnread(@Query("user_id") int userId, @Query("user_type") String userType);

    @Multipart
    @POST("api/chat/upload")
    Call<JsonObject> chatUpload(@Query("user_id") int userId, @Query("user_type") String userType, @Query("type") String type, @Part MultipartBody.Part file);

    @GET("api/checkin")
    Call<JsonObject> checkin(@Header("Authorization") String token);

    @GET("api/checkin/status")
    Call<JsonObject> checkinStatus(@Header("Authorization") String token);

    @GET("api/chest/giftable")
    Call<JsonObject> chestGiftable(@Header("Authorization") String token);

    @POST("api/chest/give")
    Call<JsonObject> chestGive(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/chest/list")
    Call<JsonObject> chestList(@Header("Authorization") String token);

    @POST("api/chest/open")
    Call<JsonObject> chestOpen(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/chest/open_batch")
    Call<JsonObject> chestOpenBatch(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/chest/records")
    Call<JsonObject> chestRecords(@Header("Authorization") String token, @Query("target_page") int targetPage, @Query("limit") int limit);

    @GET("api/couple/applications")
    Call<JsonObject> coupleApplications(@Header("Authorization") String token);

    @POST("api/couple/apply")
    Call<JsonObject> coupleApply(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/couple/backpack")
    Call<JsonObject> coupleBackpack(@Header("Authorization") String token);

    @POST("api/couple/backpack_sell")
    Call<JsonObject> coupleBackpackSell(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/couple/breakup")
    Call<JsonObject> coupleBreakup(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/couple/breakup_cancel")
    Call<JsonObject> coupleBreakupCancel(@Header("Authorization") String token);

    @GET("api/couple/breakup_confirm")
    Call<JsonObject> coupleBreakupConfirm(@Header("Authorization") String token);

    @POST("api/couple/gift_buy")
    Call<JsonObject> coupleGiftBuy(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/couple/gift_send")
    Call<JsonObject> coupleGiftSend(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/couple/gifts")
    Call<JsonObject> coupleGifts(@Header("Authorization") String token);

    @POST("api/couple/interact")
    Call<JsonObject> coupleInteract(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/couple/leaderboard")
    Call<JsonObject> coupleLeaderboard(@Header("Authorization") String token, @Query("type") String type, @Query("limit") int limit);

    @GET("api/couple/me")
    Call<JsonObject> coupleMe(@Header("Authorization") String token);

    @POST("api/couple/random")
    Call<JsonObject> coupleRandom(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/couple/respond")
    Call<JsonObject> coupleRespond(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/couple/search")
    Call<JsonObject> coupleSearch(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/couple/tasks")
    Call<JsonObject> coupleTasks(@Header("Authorization") String token);

    @POST("api/couple/tree_action")
    Call<JsonObject> coupleTreeAction(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/couple/tree_plant")
    Call<JsonObject> coupleTreePlant(@Header("Authorization") String token);

    @GET("api/couple/tree_status")
    Call<JsonObject> coupleTreeStatus(@Header("Authorization") String token);

    @POST("api/craft/do")
    Call<JsonObject> craftDo(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/craft/list")
    Call<JsonObject> craftList(@Header("Authorization") String token, @Query("kind") int kind, @Query("selected_zone") String selectedZone);

    @GET("api/crop/list")
    Call<JsonObject> cropList(@Header("Authorization") String token, @Query("zone") String zone);

    @POST("api/cure/pet")
    Call<JsonObject> curePet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/devil/info")
    Call<JsonObject> devilInfo(@Header("Authorization") String token);

    @GET("api/devil/next")
    Call<JsonObject> devilNext(@Header("Authorization") String token);

    @GET("api/devil/rank_full")
    Call<JsonObject> devilRankFull(@Header("Authorization") String token);

    @GET("api/devil/rank_today")
    Call<JsonObject> devilRankToday(@Header("Authorization") String token);

    @GET("api/devil/records")
    Call<JsonObject> devilRecords(@Header("Authorization") String token);

    @GET("api/devil/start")
    Call<JsonObject> devilStart(@Header("Authorization") String token);

    @POST("api/devil/strike")
    Call<JsonObject> devilStrike(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/duel/attack")
    Call<JsonObject> duelAttack(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/duel/buy_talisman")
    Call<JsonObject> duelBuyTalisman(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/duel/heroes")
    Call<JsonObject> duelHeroes(@Header("Authorization") String token);

    @GET("api/duel/home")
    Call<JsonObject> duelHome(@Header("Authorization") String token);

    @GET("api/duel/rank_attack")
    Call<JsonObject> duelRankAttack(@Header("Authorization") String token);

    @GET("api/duel/rank_robbed")
    Call<JsonObject> duelRankRobbed(@Header("Authorization") String token);

    @GET("api/duel/records")
    Call<JsonObject> duelRecords(@Header("Authorization") String token);

    @GET("api/duel/rules")
    Call<JsonObject> duelRules(@Header("Authorization") String token);

    @GET("api/duel/talisman")
    Call<JsonObject> duelTalisman(@Header("Authorization") String token);

    @POST("api/farm/help")
    Call<JsonObject> farmHelp(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/farm/items")
    Call<JsonObject> farmItems(@Header("Authorization") String token);

    @POST("api/farm/onekey")
    Call<JsonObject> farmOnekey(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/farm/plots")
    Call<JsonObject> farmPlots(@Header("Authorization") String token);

    @GET("api/farm/visit_targets")
    Call<JsonObject> farmVisitTargets(@Header("Authorization") String token);

    @POST("api/feed/pet")
    Call<JsonObject> feedPet(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/bag_sell_all")
    Call<JsonObject> fishpondBagSellAll(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/bag_sell_one")
    Call<JsonObject> fishpondBagSellOne(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/buy_bamboo_stick")
    Call<JsonObject> fishpondBuyBambooStick(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/buy_beer")
    Call<JsonObject> fishpondBuyBeer(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/buy_fish")
    Call<JsonObject> fishpondBuyFish(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/buy_fresh_fish")
    Call<JsonObject> fishpondBuyFreshFish(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/fishpond/buy_grill")
    Call<JsonObject> fishpondBuyGrill(@Header("Authorization") String token);

    @POST("api/fishpond/buy_medicine")
    Call<JsonObject> fishpondBuyMedicine(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/buy_spice")
    Call<JsonObject> fishpondBuySpice(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/buy_water_tool")
    Call<JsonObject> fishpondBuyWaterTool(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/fishpond/catch_fish")
    Call<JsonObject> fishpondCatchFish(@Header("Authorization") String token);

    @GET("api/fishpond/change_water")
    Call<JsonObject> fishpondChangeWater(@Header("Authorization") String token);

    @GET("api/fishpond/cut_fish")
    Call<JsonObject> fishpondCutFish(@Header("Authorization") String token);

    @GET("api/fishpond/eat_supper")
    Call<JsonObject> fishpondEatSupper(@Header("Authorization") String token);

    @GET("api/fishpond/fish_grill")
    Call<JsonObject> fishpondFishGrill(@Header("Authorization") String token);

    @POST("api/fishpond/kitchen_cook")
    Call<JsonObject> fishpondKitchenCook(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/kitchen_cook_all")
    Call<JsonObject> fishpondKitchenCookAll(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/market_sell_live_fish")
    Call<JsonObject> fishpondMarketSellLiveFish(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/sell_fresh_fish")
    Call<JsonObject> fishpondSellFreshFish(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/fishpond/sell_spice")
    Call<JsonObject> fishpondSellSpice(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/fishpond/state")
    Call<JsonObject> fishpondState(@Header("Authorization") String token);

    @GET("api/fishpond/temp_down")
    Call<JsonObject> fishpondTempDown(@Header("Authorization") String token);

    @GET("api/fishpond/temp_up")
    Call<JsonObject> fishpondTempUp(@Header("Authorization") String token);

    @GET("api/fishpond/thread_skewer")
    Call<JsonObject> fishpondThreadSkewer(@Header("Authorization") String token);

    @GET("api/fishpond/use_medicine")
    Call<JsonObject> fishpondUseMedicine(@Header("Authorization") String token);

    @POST("api/bethall/fruit/bet")
    Call<JsonObject> fruitBet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/bethall/fruit/info")
    Call<JsonObject> fruitInfo(@Header("Authorization") String token, @Query("coin_type") String coinType);

    @GET("api/bethall/fruit/records")
    Call<JsonObject> fruitRecords(@Header("Authorization") String token, @Query("limit") int limit, @Query("coin_type") String coinType);

    @POST("api/game/blackjack_action")
    Call<JsonObject> gameBlackjackAction(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/blackjack_history")
    Call<JsonObject> gameBlackjackHistory(@Header("Authorization") String token, @Query("room_id") Integer roomId);

    @GET("api/game/blackjack_room")
    Call<JsonObject> gameBlackjackRoom(@Header("Authorization") String token, @Query("room_id") Integer roomId);

    @POST("api/game/blackjack_room_add_ai")
    Call<JsonObject> gameBlackjackRoomAddAi(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/blackjack_room_join")
    Call<JsonObject> gameBlackjackRoomJoin(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/blackjack_room_leave")
    Call<JsonObject> gameBlackjackRoomLeave(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/blackjack_room_open")
    Call<JsonObject> gameBlackjackRoomOpen(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/blackjack_room_seat")
    Call<JsonObject> gameBlackjackRoomSeat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/blackjack_room_stand")
    Call<JsonObject> gameBlackjackRoomStand(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/blackjack_rooms")
    Call<JsonObject> gameBlackjackRooms(@Header("Authorization") String token);

    @GET("api/game/blackjack_settings")
    Call<JsonObject> gameBlackjackSettings(@Header("Authorization") String token);

    @GET("api/game/config")
    Call<JsonObject> gameConfig();

    @POST("api/game/doudizhu_bid")
    Call<JsonObject> gameDoudizhuBid(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/doudizhu_play")
    Call<JsonObject> gameDoudizhuPlay(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/doudizhu_room")
    Call<JsonObject> gameDoudizhuRoom(@Header("Authorization") String token, @Query("room_id") int roomId);

    @POST("api/game/doudizhu_room_add_ai")
    Call<JsonObject> gameDoudizhuRoomAddAi(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/doudizhu_room_join")
    Call<JsonObject> gameDoudizhuRoomJoin(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/doudizhu_room_leave")
    Call<JsonObject> gameDoudizhuRoomLeave(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/doudizhu_room_open")
    Call<JsonObject> gameDoudizhuRoomOpen(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/doudizhu_room_seat")
    Call<JsonObject> gameDoudizhuRoomSeat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/doudizhu_room_stand")
    Call<JsonObject> gameDoudizhuRoomStand(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/doudizhu_room_trusteeship")
    Call<JsonObject> gameDoudizhuRoomTrusteeship(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/doudizhu_rooms")
    Call<JsonObject> gameDoudizhuRooms(@Header("Authorization") String token, @Query("player_count") int playerCount, @Query("coin_type") String coinType);

    @GET("api/game/doudizhu_settings")
    Call<JsonObject> gameDoudizhuSettings(@Header("Authorization") String token);

    @GET("api/game/guessnumber_history")
    Call<JsonObject> gameGuessnumberHistory(@Header("Authorization") String token, @Query("room_id") Integer roomId);

    @GET("api/game/guessnumber_room")
    Call<JsonObject> gameGuessnumberRoom(@Header("Authorization") String token, @Query("room_id") Integer roomId);

    @POST("api/game/guessnumber_room_guess")
    Call<JsonObject> gameGuessnumberRoomGuess(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/guessnumber_room_join")
    Call<JsonObject> gameGuessnumberRoomJoin(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/guessnumber_room_leave")
    Call<JsonObject> gameGuessnumberRoomLeave(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/guessnumber_room_open")
    Call<JsonObject> gameGuessnumberRoomOpen(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/guessnumber_room_seat")
    Call<JsonObject> gameGuessnumberRoomSeat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/guessnumber_room_stand")
    Call<JsonObject> gameGuessnumberRoomStand(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/guessnumber_rooms")
    Call<JsonObject> gameGuessnumberRooms(@Header("Authorization") String token, @Query("coin_type") String coinType);

    @GET("api/game/guessnumber_settings")
    Call<JsonObject> gameGuessnumberSettings(@Header("Authorization") String token);

    @POST("api/game/jinhua_action")
    Call<JsonObject> gameJinhuaAction(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/jinhua_history")
    Call<JsonObject> gameJinhuaHistory(@Header("Authorization") String token, @Query("query_room_id") Integer queryRoomId);

    @GET("api/game/jinhua_room")
    Call<JsonObject> gameJinhuaRoom(@Header("Authorization") String token, @Query("room_id") Integer roomId);

    @POST("api/game/jinhua_room_add_ai")
    Call<JsonObject> gameJinhuaRoomAddAi(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/jinhua_room_close")
    Call<JsonObject> gameJinhuaRoomClose(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/jinhua_room_join")
    Call<JsonObject> gameJinhuaRoomJoin(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/jinhua_room_leave")
    Call<JsonObject> gameJinhuaRoomLeave(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/jinhua_room_open")
    Call<JsonObject> gameJinhuaRoomOpen(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/jinhua_room_seat")
    Call<JsonObject> gameJinhuaRoomSeat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/jinhua_room_stand")
    Call<JsonObject> gameJinhuaRoomStand(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/jinhua_rooms")
    Call<JsonObject> gameJinhuaRooms(@Header("Authorization") String token);

    @GET("api/game/jinhua_settings")
    Call<JsonObject> gameJinhuaSettings(@Header("Authorization") String token);

    @POST("api/game/mahjong_action")
    Call<JsonObject> gameMahjongAction(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/mahjong_angang")
    Call<JsonObject> gameMahjongAngang(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/mahjong_play")
    Call<JsonObject> gameMahjongPlay(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/mahjong_room")
    Call<JsonObject> gameMahjongRoom(@Header("Authorization") String token, @Query("room_id") int roomId);

    @POST("api/game/mahjong_room_add_ai")
    Call<JsonObject> gameMahjongRoomAddAi(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/mahjong_room_join")
    Call<JsonObject> gameMahjongRoomJoin(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/mahjong_room_leave")
    Call<JsonObject> gameMahjongRoomLeave(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/mahjong_room_open")
    Call<JsonObject> gameMahjongRoomOpen(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/mahjong_room_seat")
    Call<JsonObject> gameMahjongRoomSeat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/mahjong_room_stand")
    Call<JsonObject> gameMahjongRoomStand(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/mahjong_room_trusteeship")
    Call<JsonObject> gameMahjongRoomTrusteeship(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/mahjong_rooms")
    Call<JsonObject> gameMahjongRooms(@Header("Authorization") String token, @Query("player_count") int playerCount);

    @GET("api/game/mahjong_settings")
    Call<JsonObject> gameMahjongSettings(@Header("Authorization") String token);

    @POST("api/game/mahjong_win")
    Call<JsonObject> gameMahjongWin(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/monkey_banker_rooms")
    Call<JsonObject> gameMonkeyBankerRooms(@Header("Authorization") String token);

    @POST("api/game/monkey_bet")
    Call<JsonObject> gameMonkeyBet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/monkey_history")
    Call<JsonObject> gameMonkeyHistory(@Header("Authorization") String token, @Query("history_room_id") Integer historyRoomId, @Query("coin_type") String coinType, @Query("game_mode") String gameMode);

    @GET("api/game/monkey_room_close")
    Call<JsonObject> gameMonkeyRoomClose(@Header("Authorization") String token);

    @POST("api/game/monkey_room_open")
    Call<JsonObject> gameMonkeyRoomOpen(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/monkey_room_set_dice")
    Call<JsonObject> gameMonkeyRoomSetDice(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/monkey_rooms")
    Call<JsonObject> gameMonkeyRooms(@Header("Authorization") String token, @Query("coin_type") String coinType);

    @GET("api/game/monkey_round")
    Call<JsonObject> gameMonkeyRound(@Header("Authorization") String token, @Query("room_id") Integer roomId, @Query("coin_type") String coinType, @Query("game_mode") String gameMode);

    @GET("api/game/monkey_settings")
    Call<JsonObject> gameMonkeySettings(@Header("Authorization") String token);

    @POST("api/game/niuniu_action")
    Call<JsonObject> gameNiuniuAction(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/niuniu_history")
    Call<JsonObject> gameNiuniuHistory(@Header("Authorization") String token, @Query("room_id") Integer roomId);

    @GET("api/game/niuniu_room")
    Call<JsonObject> gameNiuniuRoom(@Header("Authorization") String token, @Query("room_id") Integer roomId);

    @POST("api/game/niuniu_room_join")
    Call<JsonObject> gameNiuniuRoomJoin(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/niuniu_room_leave")
    Call<JsonObject> gameNiuniuRoomLeave(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/niuniu_room_open")
    Call<JsonObject> gameNiuniuRoomOpen(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/niuniu_room_seat")
    Call<JsonObject> gameNiuniuRoomSeat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/niuniu_room_stand")
    Call<JsonObject> gameNiuniuRoomStand(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/niuniu_rooms")
    Call<JsonObject> gameNiuniuRooms(@Header("Authorization") String token);

    @GET("api/game/niuniu_settings")
    Call<JsonObject> gameNiuniuSettings(@Header("Authorization") String token);

    @POST("api/game/number_plate_bet")
    Call<JsonObject> gameNumberPlateBet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/number_plate_history")
    Call<JsonObject> gameNumberPlateHistory(@Header("Authorization") String token);

    @GET("api/game/number_plate_round")
    Call<JsonObject> gameNumberPlateRound(@Header("Authorization") String token, @Query("coin_type") String coinType);

    @POST("api/game/pdk_bid")
    Call<JsonObject> gamePdkBid(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/pdk_play")
    Call<JsonObject> gamePdkPlay(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/pdk_room")
    Call<JsonObject> gamePdkRoom(@Header("Authorization") String token, @Query("room_id") int roomId);

    @POST("api/game/pdk_room_add_ai")
    Call<JsonObject> gamePdkRoomAddAi(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/pdk_room_join")
    Call<JsonObject> gamePdkRoomJoin(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/pdk_room_leave")
    Call<JsonObject> gamePdkRoomLeave(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/pdk_room_open")
    Call<JsonObject> gamePdkRoomOpen(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/pdk_room_seat")
    Call<JsonObject> gamePdkRoomSeat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/pdk_room_stand")
    Call<JsonObject> gamePdkRoomStand(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/pdk_room_trusteeship")
    Call<JsonObject> gamePdkRoomTrusteeship(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/pdk_rooms")
    Call<JsonObject> gamePdkRooms(@Header("Authorization") String token, @Query("player_count") int playerCount, @Query("coin_type") String coinType);

    @GET("api/game/pdk_settings")
    Call<JsonObject> gamePdkSettings(@Header("Authorization") String token);

    @POST("api/game/pk_cancel")
    Call<JsonObject> gamePkCancel(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/pk_challenge")
    Call<JsonObject> gamePkChallenge(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/pk_config")
    Call<JsonObject> gamePkConfig();

    @POST("api/game/pk_continue")
    Call<JsonObject> gamePkContinue(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/pk_join")
    Call<JsonObject> gamePkJoin(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/pk_list")
    Call<JsonObject> gamePkList(@Header("Authorization") String token, @Query("game_type") String gameType);

    @POST("api/game/pk_move")
    Call<JsonObject> gamePkMove(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/pk_status")
    Call<JsonObject> gamePkStatus(@Header("Authorization") String token, @Query("match_id") int matchId);

    @GET("api/game/records")
    Call<JsonObject> gameRecords(@Header("Authorization") String token, @Query("record_type") String recordType);

    @POST("api/game/rps")
    Call<JsonObject> gameRps(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/sangong_action")
    Call<JsonObject> gameSangongAction(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/sangong_history")
    Call<JsonObject> gameSangongHistory(@Header("Authorization") String token, @Query("room_id") Integer roomId);

    @GET("api/game/sangong_room")
    Call<JsonObject> gameSangongRoom(@Header("Authorization") String token, @Query("room_id") Integer roomId);

    @POST("api/game/sangong_room_join")
    Call<JsonObject> gameSangongRoomJoin(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/sangong_room_leave")
    Call<JsonObject> gameSangongRoomLeave(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/sangong_room_open")
    Call<JsonObject> gameSangongRoomOpen(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/sangong_room_seat")
    Call<JsonObject> gameSangongRoomSeat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/sangong_room_stand")
    Call<JsonObject> gameSangongRoomStand(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/sangong_rooms")
    Call<JsonObject> gameSangongRooms(@Header("Authorization") String token);

    @GET("api/game/sangong_settings")
    Call<JsonObject> gameSangongSettings(@Header("Authorization") String token);

    @POST("api/game/shidianban_action")
    Call<JsonObject> gameShidianbanAction(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/shidianban_history")
    Call<JsonObject> gameShidianbanHistory(@Header("Authorization") String token, @Query("rid") Integer rid);

    @GET("api/game/shidianban_room")
    Call<JsonObject> gameShidianbanRoom(@Header("Authorization") String token, @Query("room_id") Integer roomId);

    @POST("api/game/shidianban_room_add_ai")
    Call<JsonObject> gameShidianbanRoomAddAi(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/shidianban_room_join")
    Call<JsonObject> gameShidianbanRoomJoin(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/shidianban_room_leave")
    Call<JsonObject> gameShidianbanRoomLeave(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/shidianban_room_open")
    Call<JsonObject> gameShidianbanRoomOpen(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/shidianban_room_seat")
    Call<JsonObject> gameShidianbanRoomSeat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/game/shidianban_room_stand")
    Call<JsonObject> gameShidianbanRoomStand(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/game/shidianban_rooms")
    Call<JsonObject> gameShidianbanRooms(@Header("Authorization") String token);

    @GET("api/game/shidianban_settings")
    Call<JsonObject> gameShidianbanSettings(@Header("Authorization") String token);

    @POST("api/game/tiger")
    Call<JsonObject> gameTiger(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/garden/affinity")
    Call<JsonObject> gardenAffinity(@Header("Authorization") String token);

    @GET("api/garden/beehive")
    Call<JsonObject> gardenBeehive(@Header("Authorization") String token);

    @POST("api/garden/beehive_buy")
    Call<JsonObject> gardenBeehiveBuy(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/garden/hybrids")
    Call<JsonObject> gardenHybrids(@Header("Authorization") String token);

    @GET("api/get/server_packages")
    Call<JsonObject> getServerPackages(@Header("Authorization") String token);

    @GET("api/get/user_chat_settings")
    Call<JsonObject> getUserChatSettings(@Query("user_id") int userId, @Query("user_type") String userType);

    @GET("api/gift/giftable")
    Call<JsonObject> giftGiftable(@Header("Authorization") String token);

    @GET("api/gift/logs")
    Call<JsonObject> giftLogs(@Header("Authorization") String token, @Query("limit") int limit);

    @POST("api/gift/sell")
    Call<JsonObject> giftSell(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/gift/send")
    Call<JsonObject> giftSend(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/gold/bank_deposit")
    Call<JsonObject> goldBankDeposit(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/gold/bank_withdraw")
    Call<JsonObject> goldBankWithdraw(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/gold/me")
    Call<JsonObject> goldMe(@Header("Authorization") String token);

    @GET("api/gold/switch")
    Call<JsonObject> goldSwitch();

    @GET("api/gold/transactions")
    Call<JsonObject> goldTransactions(@Header("Authorization") String token, @Query("page") int page, @Query("page_size") int pageSize, @Query("start_date") String startDate, @Query("end_date") String endDate);

    @POST("api/guess/bet")
    Call<JsonObject> guessBet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/guess/live")
    Call<JsonObject> guessLive(@Header("Authorization") String token);

    @GET("api/guess/live_text")
    Call<JsonObject> guessLiveText(@Header("Authorization") String token, @Query("sport_type") String sportType, @Query("match_id") String matchId);

    @GET("api/guess/matches")
    Call<JsonObject> guessMatches(@Header("Authorization") String token, @Query("sport") String sport);

    @GET("api/guess/my_bets")
    Call<JsonObject> guessMyBets(@Header("Authorization") String token, @Query("page") int page, @Query("status") int status);

    @POST("api/guess/song_answer")
    Call<JsonObject> guessSongAnswer(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/guess/song_start")
    Call<JsonObject> guessSongStart(@Header("Authorization") String token, @Query("skip_kind") int skipKind, @Query("silent") int silent);

    @GET("api/guess/song_state")
    Call<JsonObject> guessSongState(@Header("Authorization") String token);

    @GET("api/home/neighbors")
    Call<JsonObject> homeNeighbors(@Header("Authorization") String token, @Query("mode") String mode);

    @GET("api/home/search_users")
    Call<JsonObject> homeSearchUsers(@Header("Authorization") String token, @Query("keyword") String keyword);

    @GET("api/home/visit")
    Call<JsonObject> homeVisit(@Header("Authorization") String token, @Query("visited_user_id") int visitedUserId, @Query("mode") String mode);

    @POST("api/horse/bet")
    Call<JsonObject> horseBet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/horse/config")
    Call<JsonObject> horseConfig(@Header("Authorization") String token);

    @GET("api/horse/records")
    Call<JsonObject> horseRecords(@Header("Authorization") String token, @Query("page") int page, @Query("limit") int limit);

    @GET("api/house/awake")
    Call<JsonObject> houseAwake(@Header("Authorization") String token);

    @POST("api/house/buy_furniture")
    Call<JsonObject> houseBuyFurniture(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/house/info")
    Call<JsonObject> houseInfo(@Header("Authorization") String token);

    @POST("api/house/interact")
    Call<JsonObject> houseInteract(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/house/sleep")
    Call<JsonObject> houseSleep(@Header("Authorization") String token);

    @POST("api/house/upgrade")
    Call<JsonObject> houseUpgrade(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/live/remind")
    Call<JsonObject> liveRemind(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/live/remind_cancel")
    Call<JsonObject> liveRemindCancel(@Header("Authorization") String token, @Query("schedule_id") String scheduleId);

    @GET("api/live/remind_mine")
    Call<JsonObject> liveRemindMine(@Header("Authorization") String token);

    @POST("/api/auth/login")
    Call<JsonObject> login(@Body JsonObject body);

    @POST("api/lottery/bet")
    Call<JsonObject> lotteryBet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/lottery/current")
    Call<JsonObject> lotteryCurrent(@Header("Authorization") String token, @Query("code") String code);

    @GET("api/lottery/history")
    Call<JsonObject> lotteryHistory(@Header("Authorization") String token, @Query("current_type") String currentType, @Query("page") int page, @Query("limit") int limit);

    @GET("api/lottery/my_bets")
    Call<JsonObject> lotteryMyBets(@Header("Authorization") String token, @Query("page") int page, @Query("limit") int limit);

    @POST("api/lottery/random")
    Call<JsonObject> lotteryRandom(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/lottery/types")
    Call<JsonObject> lotteryTypes(@Header("Authorization") String token);

    @GET("api/me")
    Call<JsonObject> me(@Header("Authorization") String token);

    @GET("api/mileage/info")
    Call<JsonObject> mileageInfo(@Header("Authorization") String token);

    @GET("api/mileage/rank")
    Call<JsonObject> mileageRank(@Header("Authorization") String token);

    @GET("api/mileage/records")
    Call<JsonObject> mileageRecords(@Header("Authorization") String token);

    @GET("api/mileage/run")
    Call<JsonObject> mileageRun(@Header("Authorization") String token);

    @GET("api/mine/config")
    Call<JsonObject> mineConfig(@Header("Authorization") String token);

    @POST("api/mine/dig")
    Call<JsonObject> mineDig(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/mining/bury")
    Call<JsonObject> miningBury(@Header("Authorization") String token);

    @GET("api/mining/buy_pills")
    Call<JsonObject> miningBuyPills(@Header("Authorization") String token, @Query("count") int count);

    @GET("api/mining/gift")
    Call<JsonObject> miningGift(@Header("Authorization") String token, @Query("amount") long amount);

    @GET("api/mining/dig")
    Call<JsonObject> miningDig(@Header("Authorization") String token);

    @GET("api/mining/diggers")
    Call<JsonObject> miningDiggers(@Header("Authorization") String token);

    @GET("api/mining/mine_rank")
    Call<JsonObject> miningMineRank(@Header("Authorization") String token, @Query("type") String type);

    @GET("api/mining/move")
    Call<JsonObject> miningMove(@Header("Authorization") String token, @Query("direction") String direction);

    @GET("api/mining/my_records")
    Call<JsonObject> miningMyRecords(@Header("Authorization") String token);

    @GET("api/mining/pills")
    Call<JsonObject> miningPills(@Header("Authorization") String token);

    @GET("api/mining/ranking")
    Call<JsonObject> miningRanking(@Header("Authorization") String token);

    @GET("api/mining/state")
    Call<JsonObject> miningState(@Header("Authorization") String token);

    @GET("api/mining/stats")
    Call<JsonObject> miningStats(@Header("Authorization") String token);

    @GET("api/mining/use_pill")
    Call<JsonObject> miningUsePill(@Header("Authorization") String token);

    @GET("api/moneytree/info")
    Call<JsonObject> moneytreeInfo(@Header("Authorization") String token);

    @POST("api/moneytree/open_by_fruit")
    Call<JsonObject> moneytreeOpenByFruit(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/my/cats")
    Call<JsonObject> myCats(@Header("Authorization") String token);

    @GET("api/my/items")
    Call<JsonObject> myItems(@Header("Authorization") String token);

    @GET("api/my/pets")
    Call<JsonObject> myPets(@Header("Authorization") String token);

    @POST("api/news/read_claim")
    Call<JsonObject> newsReadClaim(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/notices")
    Call<JsonObject> notices();

    @POST("api/novel/listen_heartbeat")
    Call<JsonObject> novelListenHeartbeat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/novel/listen_start")
    Call<JsonObject> novelListenStart(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/novel/listen_stop")
    Call<JsonObject> novelListenStop(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/novel/read_claim")
    Call<JsonObject> novelReadClaim(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/online/heartbeat")
    Call<JsonObject> onlineHeartbeat(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/outfit/buy")
    Call<JsonObject> outfitBuy(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/outfit/craft")
    Call<JsonObject> outfitCraft(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/outfit/craft_config")
    Call<JsonObject> outfitCraftConfig(@Header("Authorization") String token);

    @POST("api/outfit/discard")
    Call<JsonObject> outfitDiscard(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/outfit/records")
    Call<JsonObject> outfitRecords(@Header("Authorization") String token);

    @GET("api/outfit/shop")
    Call<JsonObject> outfitShop(@Header("Authorization") String token);

    @GET("api/outfit/state")
    Call<JsonObject> outfitState(@Header("Authorization") String token);

    @POST("api/outfit/switch")
    Call<JsonObject> outfitSwitch(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/palace/buy")
    Call<JsonObject> palaceBuy(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/palace/event_join")
    Call<JsonObject> palaceEventJoin(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/palace/exam")
    Call<JsonObject> palaceExam(@Header("Authorization") String token);

    @POST("api/palace/exam_answer")
    Call<JsonObject> palaceExamAnswer(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/palace/face")
    Call<JsonObject> palaceFace(@Header("Authorization") String token);

    @GET("api/palace/info")
    Call<JsonObject> palaceInfo(@Header("Authorization") String token);

    @POST("api/palace/visit")
    Call<JsonObject> palaceVisit(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/pay/create")
    Call<JsonObject> payCreate(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/pay/order")
    Call<JsonObject> payOrder(@Header("Authorization") String token, @Query("order_no") String orderNo);

    @GET("api/pay/products")
    Call<JsonObject> payProducts(@Header("Authorization") String token);

    @GET("api/pay/quota")
    Call<JsonObject> payQuota(@Header("Authorization") String token);

    @POST("api/pending/audio_ack")
    Call<JsonObject> pendingAudioAck(@Body JsonObject body);

    @GET("api/pending/audio_list")
    Call<JsonObject> pendingAudioList();

    @GET("api/pet/foods")
    Call<JsonObject> petFoods(@Header("Authorization") String token);

    @GET("api/pet/medicines")
    Call<JsonObject> petMedicines(@Header("Authorization") String token);

    @GET("api/player/card")
    Call<JsonObject> playerCard(@Query("user_id") int userId);

    @GET("api/player/warehouse")
    Call<JsonObject> playerWarehouse(@Header("Authorization") String token);

    @GET("api/produce")
    Call<JsonObject> produce(@Header("Authorization") String token);

    @GET("api/profile/settings")
    Call<JsonObject> profileSettings(@Header("Authorization") String token);

    @POST("api/quiz/answer")
    Call<JsonObject> quizAnswer(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/quiz/next")
    Call<JsonObject> quizNext(@Header("Authorization") String token);

    @GET("api/quiz/summary")
    Call<JsonObject> quizSummary(@Header("Authorization") String token);

    @GET("api/ranch/batch_clean")
    Call<JsonObject> ranchBatchClean(@Header("Authorization") String token);

    @GET("api/ranch/batch_feed")
    Call<JsonObject> ranchBatchFeed(@Header("Authorization") String token);

    @GET("api/ranch/batch_harvest")
    Call<JsonObject> ranchBatchHarvest(@Header("Authorization") String token);

    @POST("api/ranch/batch_release")
    Call<JsonObject> ranchBatchRelease(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ranch/buy")
    Call<JsonObject> ranchBuy(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ranch/buy_slot")
    Call<JsonObject> ranchBuySlot(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ranch/clean")
    Call<JsonObject> ranchClean(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ranch/cure_pet")
    Call<JsonObject> ranchCurePet(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ranch/feed")
    Call<JsonObject> ranchFeed(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ranch/feed_pet")
    Call<JsonObject> ranchFeedPet(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ranch/help_clean")
    Call<JsonObject> ranchHelpClean(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ranch/help_feed")
    Call<JsonObject> ranchHelpFeed(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/ranch/my_pets")
    Call<JsonObject> ranchMyPets(@Header("Authorization") String token);

    @POST("api/ranch/onekey")
    Call<JsonObject> ranchOnekey(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ranch/release")
    Call<JsonObject> ranchRelease(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ranch/release_pet")
    Call<JsonObject> ranchReleasePet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/ranch/shop")
    Call<JsonObject> ranchShop(@Header("Authorization") String token);

    @GET("api/ranch/state")
    Call<JsonObject> ranchState(@Header("Authorization") String token);

    @POST("api/ranch/steal")
    Call<JsonObject> ranchSteal(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/ranch/steal_records")
    Call<JsonObject> ranchStealRecords(@Header("Authorization") String token, @Query("page") int page);

    @GET("api/ranch/visit")
    Call<JsonObject> ranchVisit(@Header("Authorization") String token, @Query("uid") int uid);

    @GET("api/ranch/visitors")
    Call<JsonObject> ranchVisitors(@Header("Authorization") String token);

    @GET("api/rank/list")
    Call<JsonObject> rankList(@Header("Authorization") String token, @Query("kind") String kind, @Query("page") int page, @Query("limit") int limit);

    @GET("api/rank/player")
    Call<JsonObject> rankPlayer(@Header("Authorization") String token, @Query("target_user_id") int targetUserId);

    @GET("api/recharge/agent_confirm")
    Call<JsonObject> rechargeAgentConfirm(@Query("order_id") int orderId);

    @GET("api/recharge/agent_direct")
    Call<JsonObject> rechargeAgentDirect(@Query("target_id") int targetId, @Query("currency") String currency, @Query("amount") double amount);

    @GET("api/recharge/agent_grant_package")
    Call<JsonObject> rechargeAgentGrantPackage(@Query("user_id") int userId, @Query("package_id") int packageId);

    @GET("api/recharge/agent_grant_records")
    Call<JsonObject> rechargeAgentGrantRecords();

    @GET("api/recharge/agent_lookup")
    Call<JsonObject> rechargeAgentLookup(@Query("keyword") String keyword);

    @GET("api/recharge/agent_orders")
    Call<JsonObject> rechargeAgentOrders(@Query("page") int page, @Query("limit") int limit);

    @GET("api/recharge/agent_packages")
    Call<JsonObject> rechargeAgentPackages();

    @GET("api/recharge/agent_rate")
    Call<JsonObject> rechargeAgentRate();

    @GET("api/recharge/agent_silver_confirm")
    Call<JsonObject> rechargeAgentSilverConfirm(@Query("order_id") int orderId);

    @GET("api/recharge/agent_silver_orders")
    Call<JsonObject> rechargeAgentSilverOrders(@Query("page") int page, @Query("limit") int limit);

    @POST("api/redeem/exchange")
    Call<JsonObject> redeemExchange(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/redeem/g2s_config")
    Call<JsonObject> redeemG2sConfig(@Header("Authorization") String token);

    @POST("api/redeem/gold_to_silver")
    Call<JsonObject> redeemGoldToSilver(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/redeem/my_codes")
    Call<JsonObject> redeemMyCodes(@Header("Authorization") String token);

    @GET("api/redeem/switch")
    Call<JsonObject> redeemSwitch();

    @GET("api/redpacket/grab")
    Call<JsonObject> redpacketGrab(@Header("Authorization") String token, @Query("packet_id") int packetId);

    @GET("api/redpacket/grabs")
    Call<JsonObject> redpacketGrabs(@Header("Authorization") String token, @Query("packet_id") int packetId);

    @GET("api/redpacket/my_grabbed")
    Call<JsonObject> redpacketMyGrabbed(@Header("Authorization") String token);

    @GET("api/redpacket/my_sent")
    Call<JsonObject> redpacketMySent(@Header("Authorization") String token);

    @POST("api/redpacket/send")
    Call<JsonObject> redpacketSend(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/redpacket/settings")
    Call<JsonObject> redpacketSettings(@Header("Authorization") String token);

    @GET("api/redpacket/square")
    Call<JsonObject> redpacketSquare(@Header("Authorization") String token, @Query("type") String type);

    @POST("/api/auth/register")
    Call<JsonObject> register(@Body JsonObject body);

    @POST("api/release/pet")
    Call<JsonObject> releasePet(@Header("Authorization") String token, @Body JsonObject body);

    @POST("/api/auth/reset-password")
    Call<JsonObject> resetPasswordBySms(@Body JsonObject body);

    @GET("api/room/blacklist")
    Call<JsonObject> roomBlacklist(@Header("Authorization") String token, @Query("game_type") String gameType, @Query("room_id") int roomId);

    @POST("api/room/blacklist_remove")
    Call<JsonObject> roomBlacklistRemove(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/room/invite_candidates")
    Call<JsonObject> roomInviteCandidates(@Header("Authorization") String token, @Query("game_type") String gameType, @Query("room_id") int roomId);

    @POST("api/room/invite_friends")
    Call<JsonObject> roomInviteFriends(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/room/invite_reply")
    Call<JsonObject> roomInviteReply(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/room/manage")
    Call<JsonObject> roomManage(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ruins/choose")
    Call<JsonObject> ruinsChoose(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ruins/enter")
    Call<JsonObject> ruinsEnter(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/ruins/info")
    Call<JsonObject> ruinsInfo(@Header("Authorization") String token);

    @POST("api/ruins/leave")
    Call<JsonObject> ruinsLeave(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ruins/next")
    Call<JsonObject> ruinsNext(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/ruins/use_potion")
    Call<JsonObject> ruinsUsePotion(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/scene/action")
    Call<JsonObject> sceneAction(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/scene/buy")
    Call<JsonObject> sceneBuy(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/scene/info")
    Call<JsonObject> sceneInfo(@Header("Authorization") String token);

    @GET("api/scene/rank")
    Call<JsonObject> sceneRank(@Header("Authorization") String token, @Query("type") String type);

    @POST("api/scene/shop")
    Call<JsonObject> sceneShop(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/scene/start")
    Call<JsonObject> sceneStart(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/secret/choose")
    Call<JsonObject> secretChoose(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/secret/enter")
    Call<JsonObject> secretEnter(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/secret/info")
    Call<JsonObject> secretInfo(@Header("Authorization") String token);

    @POST("api/secret/leave")
    Call<JsonObject> secretLeave(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/secret/next")
    Call<JsonObject> secretNext(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/secret/trade")
    Call<JsonObject> secretTrade(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/secret/use_potion")
    Call<JsonObject> secretUsePotion(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/sell")
    Call<JsonObject> sell(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/sell/home")
    Call<JsonObject> sellHome(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/set/user_chat_settings")
    Call<JsonObject> setUserChatSettings(@Query("user_id") int userId, @Query("user_type") String userType, @Body JsonObject body);

    @POST("api/shop/buy")
    Call<JsonObject> shopBuy(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/shop/buy_slot")
    Call<JsonObject> shopBuySlot(@Header("Authorization") String token);

    @GET("api/shop/hall")
    Call<JsonObject> shopHall(@Header("Authorization") String token, @Query("search_keyword") String searchKeyword, @Query("market_page") int marketPage, @Query("page_limit") int pageLimit);

    @POST("api/shop/holding_sell")
    Call<JsonObject> shopHoldingSell(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/shop/info")
    Call<JsonObject> shopInfo(@Header("Authorization") String token);

    @POST("api/shop/list_goods")
    Call<JsonObject> shopListGoods(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/shop/open")
    Call<JsonObject> shopOpen(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/shop/rank")
    Call<JsonObject> shopRank(@Header("Authorization") String token);

    @POST("api/shop/rename")
    Call<JsonObject> shopRename(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/shop/trade_goods")
    Call<JsonObject> shopTradeGoods(@Header("Authorization") String token);

    @POST("api/shop/unlist")
    Call<JsonObject> shopUnlist(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/shop/view")
    Call<JsonObject> shopView(@Header("Authorization") String token, @Query("shop_id") int shopId);

    @GET("api/silver/balance")
    Call<JsonObject> silverBalance(@Header("Authorization") String token);

    @GET("api/silver/transactions")
    Call<JsonObject> silverTransactions(@Header("Authorization") String token, @Query("page") int page, @Query("page_size") int pageSize, @Query("start_date") String startDate, @Query("end_date") String endDate, @Query("category_filter") String categoryFilter);

    @POST("api/smash/egg")
    Call<JsonObject> smashEgg(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/smash/egg_my_records")
    Call<JsonObject> smashEggMyRecords(@Header("Authorization") String token);

    @GET("api/smash/egg_ranking")
    Call<JsonObject> smashEggRanking(@Header("Authorization") String token);

    @GET("api/smash/egg_state")
    Call<JsonObject> smashEggState(@Header("Authorization") String token);

    @POST("api/sms/send")
    Call<JsonObject> smsSend(@Body JsonObject body);

    @POST("api/ssc/bet")
    Call<JsonObject> sscBet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/ssc/history")
    Call<JsonObject> sscHistory(@Header("Authorization") String token, @Query("page") int page, @Query("limit") int limit);

    @GET("api/ssc/info")
    Call<JsonObject> sscInfo(@Header("Authorization") String token);

    @GET("api/ssc/my_bets")
    Call<JsonObject> sscMyBets(@Header("Authorization") String token, @Query("page") int page, @Query("limit") int limit);

    @POST("api/ssc/random")
    Call<JsonObject> sscRandom(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/steal")
    Call<JsonObject> steal(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/stock/buy")
    Call<JsonObject> stockBuy(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/stock/detail")
    Call<JsonObject> stockDetail(@Header("Authorization") String token, @Query("stock_id") int stockId);

    @GET("api/stock/list")
    Call<JsonObject> stockList(@Header("Authorization") String token, @Query("page") int page, @Query("page_size") int pageSize);

    @POST("api/stock/order")
    Call<JsonObject> stockOrder(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/stock/order_cancel")
    Call<JsonObject> stockOrderCancel(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/stock/orders")
    Call<JsonObject> stockOrders(@Header("Authorization") String token);

    @GET("api/stock/positions")
    Call<JsonObject> stockPositions(@Header("Authorization") String token);

    @GET("api/stock/rank")
    Call<JsonObject> stockRank(@Header("Authorization") String token, @Query("rank_sort") String rankSort);

    @GET("api/stock/records")
    Call<JsonObject> stockRecords(@Header("Authorization") String token);

    @GET("api/stock/search")
    Call<JsonObject> stockSearch(@Header("Authorization") String token, @Query("keyword") String keyword);

    @POST("api/stock/sell")
    Call<JsonObject> stockSell(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/stock/unwatch")
    Call<JsonObject> stockUnwatch(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/stock/watch")
    Call<JsonObject> stockWatch(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/stock/watchlist")
    Call<JsonObject> stockWatchlist(@Header("Authorization") String token);

    @GET("api/talent/config")
    Call<JsonObject> talentConfig(@Header("Authorization") String token);

    @POST("api/talent/delete")
    Call<JsonObject> talentDelete(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/talent/edit_intro")
    Call<JsonObject> talentEditIntro(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/talent/like")
    Call<JsonObject> talentLike(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/talent/my_rewards")
    Call<JsonObject> talentMyRewards(@Header("Authorization") String token, @Query("limit") int limit);

    @GET("api/talent/my_works")
    Call<JsonObject> talentMyWorks(@Header("Authorization") String token);

    @POST("api/talent/offline")
    Call<JsonObject> talentOffline(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/talent/publish")
    Call<JsonObject> talentPublish(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/talent/rank")
    Call<JsonObject> talentRank(@Header("Authorization") String token, @Query("type") String type, @Query("limit") int limit);

    @POST("api/talent/renew")
    Call<JsonObject> talentRenew(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/talent/reward")
    Call<JsonObject> talentReward(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/talent/rules")
    Call<JsonObject> talentRules(@Header("Authorization") String token);

    @GET("api/talent/works")
    Call<JsonObject> talentWorks(@Header("Authorization") String token, @Query("limit") int limit, @Query("offset") int offset);

    @POST("api/task/accept")
    Call<JsonObject> taskAccept(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/task/claim")
    Call<JsonObject> taskClaim(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/task/daily")
    Call<JsonObject> taskDaily(@Header("Authorization") String token);

    @GET("api/tower/all_records")
    Call<JsonObject> towerAllRecords(@Header("Authorization") String token);

    @POST("api/tower/build")
    Call<JsonObject> towerBuild(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/tower/my_records")
    Call<JsonObject> towerMyRecords(@Header("Authorization") String token);

    @GET("api/tower/state")
    Call<JsonObject> towerState(@Header("Authorization") String token);

    @POST("api/trade/buy")
    Call<JsonObject> tradeBuy(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/trade/good_cities")
    Call<JsonObject> tradeGoodCities(@Header("Authorization") String token, @Query("good_id") int goodId);

    @GET("api/trade/inventory")
    Call<JsonObject> tradeInventory(@Header("Authorization") String token);

    @GET("api/trade/market")
    Call<JsonObject> tradeMarket(@Header("Authorization") String token);

    @GET("api/trade/records")
    Call<JsonObject> tradeRecords(@Header("Authorization") String token);

    @POST("api/trade/sell")
    Call<JsonObject> tradeSell(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/trade/state")
    Call<JsonObject> tradeState(@Header("Authorization") String token);

    @POST("api/trade/travel")
    Call<JsonObject> tradeTravel(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/bethall/turntable/bet")
    Call<JsonObject> turntableBet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/bethall/turntable/config")
    Call<JsonObject> turntableConfig(@Header("Authorization") String token);

    @GET("api/bethall/turntable/records")
    Call<JsonObject> turntableRecords(@Header("Authorization") String token, @Query("page") int page, @Query("limit") int limit, @Query("coin_type") String coinType);

    @POST("api/update/profile_v2")
    Call<JsonObject> updateProfileV2(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/upgrade/slot")
    Call<JsonObject> upgradeSlot(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/visit/records")
    Call<JsonObject> visitRecords(@Header("Authorization") String token, @Query("page") int page);

    @GET("api/world/admin_ban_account")
    Call<JsonObject> worldAdminBanAccount(@Query("user_id") int userId, @Query("reason") String reason);

    @GET("api/world/admin_ban_ip")
    Call<JsonObject> worldAdminBanIp(@Query("user_id") int userId, @Query("reason") String reason);

    @GET("api/world/admin_chest_records")
    Call<JsonObject> worldAdminChestRecords(@Query("page") int page, @Query("limit") int limit, @Query("status") int status);

    @GET("api/world/admin_chest_search_user")
    Call<JsonObject> worldAdminChestSearchUser(@Query("keyword") String keyword);

    @GET("api/world/admin_chest_templates")
    Call<JsonObject> worldAdminChestTemplates();

    @GET("api/world/admin_grant_chest")
    Call<JsonObject> worldAdminGrantChest(@Query("target_id") int targetId, @Query("template_id") int templateId, @Query("quantity") int quantity);

    @GET("api/world/admin_grant_package")
    Call<JsonObject> worldAdminGrantPackage(@Query("target_id") int targetId, @Query("package_id") int packageId);

    @GET("api/world/admin_info")
    Call<JsonObject> worldAdminInfo();

    @GET("api/world/admin_mute")
    Call<JsonObject> worldAdminMute(@Query("target_id") int targetId, @Query("minutes") int minutes, @Query("reason") String reason);

    @GET("api/world/admin_packages")
    Call<JsonObject> worldAdminPackages();

    @GET("api/world/admin_recall")
    Call<JsonObject> worldAdminRecall(@Query("message_id") int messageId);

    @GET("api/world/admin_target")
    Call<JsonObject> worldAdminTarget(@Query("target_id") int targetId);

    @GET("api/world/broadcast_latest")
    Call<JsonObject> worldBroadcastLatest();

    @GET("api/world/broadcasts")
    Call<JsonObject> worldBroadcasts(@Query("limit") int limit);

    @GET("api/world/chat_history")
    Call<JsonObject> worldChatHistory(@Query("limit") int limit);

    @GET("api/world/chat_recall")
    Call<JsonObject> worldChatRecall(@Query("message_id") int messageId);

    @GET("api/world/chat_send")
    Call<JsonObject> worldChatSend(@Query("content") String content, @Query("type") String type, @Query("extra") String extra, @Query("reply_id") int replyId);

    @GET("api/world/pat")
    Call<JsonObject> worldPat(@Query("target_id") int targetId);

    @GET("api/world/pat_text")
    Call<JsonObject> worldPatText(@Query("text") String text);

    @POST("api/xiuxian/arena_action")
    Call<JsonObject> xiuxianArenaAction(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/arena_start")
    Call<JsonObject> xiuxianArenaStart(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/xiuxian/artifacts")
    Call<JsonObject> xiuxianArtifacts(@Header("Authorization") String token);

    @POST("api/xiuxian/auction_bid")
    Call<JsonObject> xiuxianAuctionBid(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/auction_buyout")
    Call<JsonObject> xiuxianAuctionBuyout(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/auction_create")
    Call<JsonObject> xiuxianAuctionCreate(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/xiuxian/auction_list")
    Call<JsonObject> xiuxianAuctionList(@Header("Authorization") String token);

    @POST("api/xiuxian/beast_action")
    Call<JsonObject> xiuxianBeastAction(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/beast_start")
    Call<JsonObject> xiuxianBeastStart(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/buy_artifact")
    Call<JsonObject> xiuxianBuyArtifact(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/buy_points")
    Call<JsonObject> xiuxianBuyPoints(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/xiuxian/codex")
    Call<JsonObject> xiuxianCodex(@Header("Authorization") String token);

    @POST("api/xiuxian/codex_claim")
    Call<JsonObject> xiuxianCodexClaim(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/dual_complete")
    Call<JsonObject> xiuxianDualComplete(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/dual_invite")
    Call<JsonObject> xiuxianDualInvite(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/encounter")
    Call<JsonObject> xiuxianEncounter(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/join")
    Call<JsonObject> xiuxianJoin(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/learn_technique")
    Call<JsonObject> xiuxianLearnTechnique(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/xiuxian/lingyu")
    Call<JsonObject> xiuxianLingyu(@Header("Authorization") String token);

    @POST("api/xiuxian/lingyu_buy")
    Call<JsonObject> xiuxianLingyuBuy(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/xiuxian/mail")
    Call<JsonObject> xiuxianMail(@Header("Authorization") String token, @Query("page") int page, @Query("limit") int limit);

    @POST("api/xiuxian/mail_collect")
    Call<JsonObject> xiuxianMailCollect(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/meditate")
    Call<JsonObject> xiuxianMeditate(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/xiuxian/rank")
    Call<JsonObject> xiuxianRank(@Header("Authorization") String token, @Query("rank_key") String rankKey, @Query("retried") Integer retried);

    @GET("api/xiuxian/season")
    Call<JsonObject> xiuxianSeason(@Header("Authorization") String token);

    @POST("api/xiuxian/secret")
    Call<JsonObject> xiuxianSecret(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/secret_step")
    Call<JsonObject> xiuxianSecretStep(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/sect_task")
    Call<JsonObject> xiuxianSectTask(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/xiuxian/sects")
    Call<JsonObject> xiuxianSects(@Header("Authorization") String token);

    @GET("api/xiuxian/signin")
    Call<JsonObject> xiuxianSignin(@Header("Authorization") String token);

    @POST("api/xiuxian/signin_claim")
    Call<JsonObject> xiuxianSigninClaim(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/xiuxian/status")
    Call<JsonObject> xiuxianStatus(@Header("Authorization") String token);

    @GET("api/xiuxian/techniques")
    Call<JsonObject> xiuxianTechniques(@Header("Authorization") String token);

    @POST("api/xiuxian/tournament")
    Call<JsonObject> xiuxianTournament(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/tribulation")
    Call<JsonObject> xiuxianTribulation(@Header("Authorization") String token, @Body JsonObject body);

    // 修仙 共享大地图（采集·斗法）
    @GET("api/xiuxian/world")
    Call<JsonObject> xiuxianWorld(@Header("Authorization") String token);

    @POST("api/xiuxian/world_move")
    Call<JsonObject> xiuxianWorldMove(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/world_gather")
    Call<JsonObject> xiuxianWorldGather(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/xiuxian/world_duel")
    Call<JsonObject> xiuxianWorldDuel(@Header("Authorization") String token, @Body JsonObject body);

    @POST("api/bethall/zodiac/bet")
    Call<JsonObject> zodiacBet(@Header("Authorization") String token, @Body JsonObject body);

    @GET("api/bethall/zodiac/config")
    Call<JsonObject> zodiacConfig(@Header("Authorization") String token);

    @GET("api/bethall/zodiac/records")
    Call<JsonObject> zodiacRecords(@Header("Authorization") String token, @Query("page") int page);

    @GET
    Call<JsonObject> zoneGet(@Url String url, @Header("Authorization") String token);

    @POST
    Call<JsonObject> zonePost(@Url String url, @Header("Authorization") String token, @Body JsonObject body);
}
