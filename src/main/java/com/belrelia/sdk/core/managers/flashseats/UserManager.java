/*
 * Manages one signed-in ticketing account on Android. It logs in, creates accounts and logs out
 * over HTTP, and keeps the returned User both in memory and as Gson JSON in SharedPreferences.
 * Member requests then send that user's member id, mobile id and token as headers. Ticket data
 * from four endpoints is merged per order and per ticket, stored through CacheManager, and read
 * back by the getMy* and get* query methods. Other calls transfer and recall tickets, fetch
 * payment methods, add a card, request a password reset and draw the member id as a QR bitmap.
 * Methods that read getUser() need a user first, from login, createAccount or storage;
 * clearUserData ends the session and rebuilds the HTTP client and Authorization value from current
 * Settings.
 */
package com.belrelia.sdk.core.managers.flashseats;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.text.TextUtils;

import com.belrelia.sdk.core.Configs;
import com.belrelia.sdk.core.R;
import com.belrelia.sdk.core.Settings;
import com.belrelia.sdk.core.enums.TargetAPIType;
import com.belrelia.sdk.core.enums.flashseats.TicketState;
import com.belrelia.sdk.core.events.HttpClientCallback;
import com.belrelia.sdk.core.events.flashseats.OnAddCrediCardListener;
import com.belrelia.sdk.core.events.flashseats.OnCreateAccountListener;
import com.belrelia.sdk.core.events.flashseats.OnEventsReceivedListener;
import com.belrelia.sdk.core.events.flashseats.OnForgotPasswordListener;
import com.belrelia.sdk.core.events.flashseats.OnLoginListener;
import com.belrelia.sdk.core.events.flashseats.OnLogoutListener;
import com.belrelia.sdk.core.events.flashseats.OnPaymentMethodsReceivedListener;
import com.belrelia.sdk.core.events.flashseats.OnRecallTicketListener;
import com.belrelia.sdk.core.events.flashseats.OnTicketTransferListener;
import com.belrelia.sdk.core.exceptions.NetworkException;
import com.belrelia.sdk.core.http.HttpClient;
import com.belrelia.sdk.core.http.HttpClientFactory;
import com.belrelia.sdk.core.http.HttpUtils;
import com.belrelia.sdk.core.managers.ConnectionManager;
import com.belrelia.sdk.core.managers.DeviceManager;
import com.belrelia.sdk.core.managers.ResourceManager;
import com.belrelia.sdk.core.models.flashseats.BaseResonseModel;
import com.belrelia.sdk.core.models.flashseats.CreditCard;
import com.belrelia.sdk.core.models.flashseats.LoginResponse;
import com.belrelia.sdk.core.models.flashseats.LogoutResponse;
import com.belrelia.sdk.core.models.flashseats.OfferListings;
import com.belrelia.sdk.core.models.flashseats.Order;
import com.belrelia.sdk.core.models.flashseats.OrderResponse;
import com.belrelia.sdk.core.models.flashseats.PaymentSettlementMethodsResponse;
import com.belrelia.sdk.core.models.flashseats.Ticket;
import com.belrelia.sdk.core.models.flashseats.TicketListing;
import com.belrelia.sdk.core.models.flashseats.TicketRecipient;
import com.belrelia.sdk.core.models.flashseats.TransferTicketResponse;
import com.belrelia.sdk.core.models.flashseats.TransfersResponse;
import com.belrelia.sdk.core.models.flashseats.User;
import com.belrelia.sdk.core.utils.DateUtils;
import com.belrelia.sdk.core.utils.DeviceUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

    /**
     * SharedPreferences key that holds the user as JSON. saveUser writes it, getUser reads it when
     * the in-memory user is null, and clearUserData blanks it.
     */
    private static final String FLASH_SEAT_USER_KEY = "flash_seat_user_key";
    /**
     * Sentinel margin value: generateBitmap adds no MARGIN hint when it receives this value, so
     * the encoder's default quiet zone is used. getMobileIdImage passes it.
     */
    public static int MARGIN_AUTOMATIC = -1;
    /**
     * Holds 0, the Java default for an int field. Passed as the margin, it puts an explicit zero
     * MARGIN hint into the encoder hints.
     */
    public static int MARGIN_NONE;
    /**
     * The single instance, created lazily by getInstance().
     */
    private static UserManager sharedInstance;

    public String TAG = "UserManager";

    /**
     * Value of the Authorization header on every request except resetPassword. It is read from
     * Settings in the constructor and again in updateEnvironment, so later changes to Settings are
     * seen only after one of those runs.
     */
    private String basicAuth;
    /**
     * Client bound to the host that HttpUtils derives from the current API environment.
     * resetPassword builds its own client for a different host type and does not use this one.
     */
    private HttpClient httpClient;

    /**
     * In-memory copy of the account. It is null until getUser loads it from preferences, or until
     * login, createAccount, setUser or saveUser assigns it; clearUserData sets it back to null.
     */
    private User user;

    /**
     * Protected so callers go through getInstance(). The host and Authorization value are fixed
     * here and change only when updateEnvironment runs.
     */
    protected UserManager() {
        basicAuth = Settings.getInstance().getFlashSeatsBasicAuth();
        httpClient = HttpClientFactory.create(HttpUtils.getHost(Settings.getInstance().getApiEnvironment(), TargetAPIType.TargetAPITypeVeritix));
    }

    /**
     * Loads lazily. While the field is null, each call reads the stored JSON again. A missing key
     * or an empty string leaves the field null and returns null, so callers that dereference the
     * result need a logged-in or stored user.
     */
    public User getUser() {
        if (user == null) {
            String jsonUser = Settings.getInstance().getSharedPreferences().getString(FLASH_SEAT_USER_KEY, null);
            if (!TextUtils.isEmpty(jsonUser)) {
                user = ResourceManager.getInstance().getGsonInstance().fromJson(jsonUser, User.class);
            }
        }

        return user;
    }

    /**
     * Only replaces the in-memory copy and writes nothing to preferences. saveUser is the method
     * that both stores the user and assigns it.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Rebuilds the client and the auth value from whatever Settings holds now, so the next session
     * uses the current environment. It is called from clearUserData.
     */
    private void updateEnvironment() {
        httpClient = HttpClientFactory.create(HttpUtils.getHost(Settings.getInstance().getApiEnvironment(), TargetAPIType.TargetAPITypeVeritix));
        basicAuth = Settings.getInstance().getFlashSeatsBasicAuth();
    }

    /**
     * Get the instance of the user manager
     *
     * @return UserManager
     */
    public static UserManager getInstance() {
        // The first call creates the instance; every later call returns that same object.
        if (null == sharedInstance) {
            sharedInstance = new UserManager();
        }

        return sharedInstance;
    }

    /**
     * Sends the credentials with only the Authorization header, since no member token exists yet.
     * On success, the response model becomes the current user, its email is set to the address
     * passed in here, and it is persisted before onLoginSuccess fires. forceRegister goes straight
     * into ForceCreateMobileIdentificationNumber.
     */
    public void login(final String emailAddress, String password, boolean forceRegister, final OnLoginListener callBack) {
        // Fallback handed to onLoginFailure when the callback receives a null body: code 400 plus
        // the localized generic message. Listeners therefore never get a null failure object.
        final LoginResponse genericResponse = new LoginResponse();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EmailAddress", emailAddress);
            jsonObject.put("Password", password);
            jsonObject.put("MobileIdentificationNumber", "");
            jsonObject.put("ForceCreateMobileIdentificationNumber", forceRegister);
            jsonObject.put("SiteSkinId", Configs.getFlashSeatsSiteSkinId());
            jsonObject.put("ActivityType", 1);
            jsonObject.put("DeviceType", DeviceManager.getInstance().getCurrentDevice().getOs());
            jsonObject.put("DeviceIdentifier", DeviceManager.getInstance().getCurrentDevice().getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The double-brace HashMap is an anonymous subclass. It reads basicAuth at the moment the
        // map is built, so the value in force when login is called is the one sent.
        Map<String, Object> header = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
        }};

        httpClient.post("Login.svc/", null, header, jsonObject.toString(),
                true, LoginResponse.class, new HttpClientCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        LoginResponse loginResponse = (LoginResponse) object;
                        // The result counts as an error when it is null, or when its errorCode is
                        // non-zero and it carries at least one message. For example, code 5 with
                        // an empty messages array is taken as success, and so is code 0 with
                        // messages.
                        if (null == loginResponse || (loginResponse.errorCode != 0 && loginResponse.errorMessages.length > 0)) {
                            if (null == loginResponse) {
                                loginResponse = genericResponse;
                            }

                            callBack.onLoginFailure(loginResponse);
                        } else {
                            // The email stored on the user is the address the caller typed, which
                            // overwrites any email in the returned model.
                            user = loginResponse.getModel();
                            user.setEmail(emailAddress);
                            // saveUser writes the JSON and assigns the field again, so memory and
                            // storage agree before the listener runs.
                            saveUser(user);

                            callBack.onLoginSuccess(user);
                        }
                    }

                    @Override
                    public void onFailure(NetworkException e) {
                        // Transport failures are converted into a LoginResponse with the
                        // exception's code and message, so the listener has a single failure type
                        // to handle.
                        callBack.onLoginFailure(new LoginResponse() {{
                            errorCode = e.getErrorCode();
                            errorMessages = new String[]{e.getMessage()};
                        }});
                    }
                });
    }

    /**
     * Same flow and result handling as login, posted to the Create endpoint. The password is sent
     * twice, once as ConfirmPassword, the terms and privacy flags are always true, and the
     * device's timezone id is attached. On success the new account becomes the persisted current
     * user.
     */
    public void createAccount(final String emailAddress, String password, String firstName,
            String lastName, String phone, final OnCreateAccountListener callBack) {
        // Fallback used only when the success callback receives null; it carries code 400 and the
        // localized generic message.
        final LoginResponse genericResponse = new LoginResponse();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EmailAddress", emailAddress);
            jsonObject.put("Password", password);
            jsonObject.put("ConfirmPassword", password);
            jsonObject.put("FirstName", firstName);
            jsonObject.put("LastName", lastName);
            jsonObject.put("IsTermsAndConditionsAccepted", true);
            jsonObject.put("IsPrivacyPolicyAccepted", true);
            jsonObject.put("SiteSkinId", Configs.getFlashSeatsSiteSkinId());
            jsonObject.put("HomePhone", phone);
            jsonObject.put("TimeZoneId", DateUtils.getFlashSeatsCurrentTimezoneId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> header = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
        }};

        httpClient.post("Login.svc/Create", null, header, jsonObject.toString(),
                true, LoginResponse.class, new HttpClientCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        LoginResponse loginResponse = (LoginResponse) object;
                        // Same error rule as login: null, or a non-zero code together with at
                        // least one message.
                        if (null == loginResponse || (loginResponse.errorCode != 0 && loginResponse.errorMessages.length > 0)) {
                            if (null == loginResponse) {
                                loginResponse = genericResponse;
                            }

                            callBack.onAccountCreationFailure(loginResponse);
                        } else {
                            user = loginResponse.getModel();
                            user.setEmail(emailAddress);
                            saveUser(user);

                            callBack.onAccountCreationSuccess(user);
                        }
                    }

                    @Override
                    public void onFailure(NetworkException e) {
                        // Wraps a NetworkException's code and message so onAccountCreationFailure
                        // always receives a LoginResponse.
                        callBack.onAccountCreationFailure(new LoginResponse() {{
                            errorCode = e.getErrorCode();
                            errorMessages = new String[]{e.getMessage()};
                        }});
                    }
                });
    }

    /**
     * Requires getUser() to be non-null, because the body and the headers dereference it. Local
     * data is cleared only after the server accepts the request. On any failure the stored user,
     * cache and client stay as they were.
     */
    public void logout(final OnLogoutListener callback) {
        // Fallback failure for a null response body: code 400 and the generic message.
        final LogoutResponse genericResponse = new LogoutResponse();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SiteSkinId", 0);
            jsonObject.put("MemberId", getUser().getMemberId());
            jsonObject.put("MobileId", getUser().getMobileId());
            jsonObject.put("DeviceType", DeviceManager.getInstance().getCurrentDevice().getOs());
            jsonObject.put("DeviceIdentifier", DeviceUtils.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Session headers: Authorization plus the member id, mobile id and token of the current
        // user. The same set appears on all member requests below.
        Map<String, Object> header = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("Token", getUser().getToken());
        }};

        httpClient.post("Members.svc/Delete", null, header, jsonObject.toString(), true,
                LogoutResponse.class, new HttpClientCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        LogoutResponse logoutResponse = (LogoutResponse) object;
                        // An error is detected the same way as in login. Only a response passing
                        // this check clears the session.
                        if (null == logoutResponse || (logoutResponse.errorCode != 0 && logoutResponse.errorMessages.length > 0)) {
                            if (null == logoutResponse) {
                                logoutResponse = genericResponse;
                            }

                            callback.onLogoutFailure(logoutResponse);
                        } else {
                            // Clears the stored user, rebuilds the clients and empties the cache
                            // before the listener is told, so listener code already sees the
                            // logged-out state.
                            clearUserData();

                            callback.onLogoutSuccess(logoutResponse);
                        }
                    }

                    @Override
                    public void onFailure(NetworkException e) {
                        // A NetworkException becomes a LogoutResponse carrying its code and
                        // message; the session is kept.
                        callback.onLogoutFailure(new LogoutResponse() {{
                            errorCode = e.getErrorCode();
                            errorMessages = new String[]{e.getMessage()};
                        }});
                    }
                });
    }

    /**
     * True only when a user exists with non-null member and mobile ids and a token longer than
     * zero characters. For example, a stored user whose token is "" counts as logged out.
     */
    public boolean isUserLoggedIn() {
        return getUser() != null && getUser().getMemberId() != null && getUser().getMobileId() != null && getUser().getToken().length() > 0;
    }

    /**
     * Posts a form-encoded body to a page on a different host type, with no Authorization or
     * session headers, so it works without a logged-in user.
     */
    public void resetPassword(String emailAddress, final OnForgotPasswordListener callback) {
        // The %s slot receives the URL-encoded address; the rest of the body is fixed.
        String bodyFormat = "__EVENTTARGET=ctl00$ctl02$btnSubmit&ctl00$ctl02$txEmailAddr=%s";

        // The body is form-urlencoded, so the address has to be encoded as well
        String encodedEmail = emailAddress;
        // A null address skips encoding, and String.format then renders it as the text "null".
        if (emailAddress != null) {
            try {
                encodedEmail = URLEncoder.encode(emailAddress, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so in practice this branch
                // does not run; if it did, the raw address would be sent.
                e.printStackTrace();
            }
        }
        String body = String.format(bodyFormat, encodedEmail);

        Map<String, Object> header = new HashMap<String, Object>() {{
            put("Content-Type", "application/x-www-form-urlencoded");
        }};

        // A fresh client is created on each call for this host type. The local variable shadows
        // the httpClient field.
        HttpClient httpClient = HttpClientFactory.create(HttpUtils.getHost(Settings.getInstance().getApiEnvironment(), TargetAPIType.TargetAPITypeFlashSeats));
        httpClient.post("ForgotPassword.aspx", null, header, body, true, Object.class, new HttpClientCallback() {
            @Override
            public void onSuccess(Object result) {
                // An empty body is replaced with a plain Object, so onForgotPasswordSuccess never
                // receives null.
                if (null == result) {
                    result = new Object();
                }

                callback.onForgotPasswordSuccess(result);
            }

            @Override
            public void onFailure(NetworkException e) {
                callback.onForgotPasswordFailure(e);
            }
        });
    }

    /**
     * Reads the order from the cache, which holds what checkAndMergeOrders last saved; no network
     * call is made.
     */
    public Order getOrder(long orderId) {
        return CacheManager.getInstance().getOrder(orderId);
    }

    /**
     * Draws a square QR code of size imageSize for the member's flash id, using the encoder's
     * automatic margin. It must run off the main thread, because generateBitmap throws
     * IllegalStateException on the main looper. WriterException from encoding propagates to the
     * caller.
     */
    public Bitmap getMobileIdImage(int imageSize) throws WriterException, IOException {
        MobileIdManager mobileIdManager = new MobileIdManager();

        Bitmap bitmap = generateBitmap(mobileIdManager.flashIdForMemberId(), imageSize, imageSize,
                MARGIN_AUTOMATIC, 0xFFFFFFFF, 0xFF000000);

        return bitmap;
    }
    
    /**
     * Draws one pixel per matrix cell: opaque black where the cell is set and opaque white
     * otherwise. Pixels are filled row by row. For a 100-wide matrix, cell (3, 2) lands at index
     * 2*100+3 = 203.
     */
    private Bitmap drawUnscaledBitmap(BitMatrix bitMatrix) {
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        // Stride equals width because the array holds tightly packed rows with no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Scales the small bitmap to the requested size with filtering, anti-aliasing and dithering
     * off, so each cell stays a block with hard edges instead of blurring. The source is drawn
     * centred and then scaled about the centre. For example, 100x100 into 300x300 gives ratio 3
     * and pivot 150; the source drawn at 100..200 maps to 150+3*(100-150)=0 through
     * 150+3*(200-150)=300, filling the canvas.
     */
    private Bitmap drawScaledBitmap(Bitmap bitmap, int imageWidth, int imageHeight) {
        Bitmap newBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

        // Separate ratios per axis, so a non-square target stretches the code rather than
        // letterboxing it.
        float widthRatio = (float) imageWidth / bitmap.getWidth();
        float heightRatio = (float) imageHeight / bitmap.getHeight();

        float pivotX = (float) imageWidth / 2;
        float pivotY = (float) imageHeight / 2;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(widthRatio, heightRatio, pivotX, pivotY);

        Canvas canvas = new Canvas(newBitmap);
        canvas.setMatrix(scaleMatrix);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setFilterBitmap(false);
        // Offsets use integer division on the source size, so an odd size drops half a pixel. For
        // example, width 101 gives 50.
        canvas.drawBitmap(bitmap, pivotX - bitmap.getWidth() / 2, pivotY - bitmap.getHeight() / 2, paint);

        return newBitmap;
    }

    /**
     * Checks the thread, builds hints, encodes at a requested 100x100, and then scales that matrix
     * to the target size. ZXing sizes the QR matrix to at least the requested dimensions, so
     * drawUnscaledBitmap may receive a larger matrix when the data needs more modules.
     */
    private Bitmap generateBitmap(String data, int imageWidth, int imageHeight, int margin,
                                 int backgroundColor, int foregroundColor)
            throws WriterException, IllegalStateException {

        Map<EncodeHintType, Object> hints = null;

        // Threads without a Looper get null from myLooper(), which is never the main looper, so
        // they pass this check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Should not be invoked from the UI thread");
        }

        // Hints stay null for the automatic margin, and ZXing then applies its default quiet zone.
        // Any other value, including 0, is passed as an explicit MARGIN hint.
        if (margin != MARGIN_AUTOMATIC) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, margin);
        }

        MultiFormatWriter barcodeWriter = new MultiFormatWriter();
        BitMatrix bitMatrix = barcodeWriter.encode(data, BarcodeFormat.QR_CODE, 100, 100, hints);

        Bitmap bitmap = drawUnscaledBitmap(bitMatrix);
        bitmap = drawScaledBitmap(bitmap, imageWidth, imageHeight);
        return bitmap;
    }

    public List<Order> getCachedOrders() {
        return CacheManager.getInstance().getOrders();
    }

    /**
     * Serialises the user with the shared Gson instance and stores it under the user key. apply()
     * writes the preferences asynchronously, but the in-memory copy is set at once, so getUser
     * sees the new user immediately.
     */
    public void saveUser(User user) {
        String userJson = ResourceManager.getInstance().getGsonInstance().toJson(user);

        SharedPreferences.Editor editor = Settings.getInstance().getSharedPreferences().edit();
        editor.putString(FLASH_SEAT_USER_KEY, userJson);
        editor.apply();

        this.user = user;
    }

    /**
     * Ends the session. Writing a null string removes the key in SharedPreferences, so a later
     * getUser finds nothing and returns null.
     */
    public void clearUserData() {
        SharedPreferences.Editor editor = Settings.getInstance().getSharedPreferences().edit();
        editor.putString(FLASH_SEAT_USER_KEY, null);
        editor.apply();

        // Order matters. The user is dropped first, then this manager and MarketPlaceManager
        // rebuild their clients from current Settings, and only then is the cache emptied.
        setUser(null);
        updateEnvironment();
        MarketPlaceManager.getInstance().updateEnvironment();
        CacheManager.getInstance().clearAllData();
    }

    /**
     * Checks login before any network work and fails with a 401 NetworkException when there is no
     * session. The ticket ids are sent as one comma-separated string; for example, [11, 12]
     * becomes "11,12". Fee, tax and settlement fields are sent as zero and the waive flag as
     * false.
     */
    public void transferTickets(final List<Long> ticketIds, final TicketRecipient ticketRecipient,
            final OnTicketTransferListener onTicketTransferListener) {
        if (!isUserLoggedIn()) {
            onTicketTransferListener.onTransferFailed(new NetworkException("User is not logged in", 401));
            return;
        }

        // Fallback used when the response body is null; its single generic message becomes the
        // reported error.
        final TransferTicketResponse genericResponse = new TransferTicketResponse();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        Map<String, Object> jsonValue = new HashMap<String, Object>() {{
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("DeviceType", DeviceManager.getInstance().getCurrentDevice().getOs());
            put("DeviceIdentifier", DeviceManager.getInstance().getCurrentDevice().getId());
            put("ToFirstName", ticketRecipient.getFirstName());
            put("ToLastName", ticketRecipient.getLastName());
            put("ToEmailAddress", ticketRecipient.getEmailAddress());
            put("ToMessage", ticketRecipient.getMessage());
            put("SettlementMethodId", 0);
            put("ActivityType", 1);
            put("TicketIds", TextUtils.join(",", ticketIds));
            put("ToContactPhone", "");
            put("ToPhoneExtension", "");
            put("WaiveTransferFee", false);
            put("SiteSkinId", 0);
            put("TransferConnectionFee", 0);
            put("SalesTaxOnFee", 0);
        }};

        // Built from the map, so every value goes into the body as it was put; null recipient
        // fields are dropped by JSONObject's map constructor.
        JSONObject body = new JSONObject(jsonValue);

        Map<String, Object> header = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("Token", getUser().getToken());
        }};

        httpClient.post("Transfers.svc/", null, header, body.toString(),
                true, TransferTicketResponse.class, new HttpClientCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        TransferTicketResponse transferTicketResponse = (TransferTicketResponse) object;
                        // Errors are detected by the same rule as login. Both branches of the
                        // error path are reported as a NetworkException, so the listener gets one
                        // exception type for server and transport failures.
                        if (null == transferTicketResponse || (transferTicketResponse.errorCode != 0 && transferTicketResponse.errorMessages.length > 0)) {
                            if (null == transferTicketResponse) {
                                transferTicketResponse = genericResponse;
                            }

                            String errorMessage = "Unable to share ticket(s)";
                            int errorCode = 401;

                            // The message and code come from the first entry of the server's
                            // messages, or from the generic fallback when the body was null.
                            if (transferTicketResponse != null && transferTicketResponse.errorMessages.length > 0) {
                                errorMessage = transferTicketResponse.errorMessages[0];
                                errorCode = transferTicketResponse.errorCode;
                            }

                            NetworkException e = new NetworkException(errorMessage, errorCode);
                            onTicketTransferListener.onTransferFailed(e);
                        } else {
                            onTicketTransferListener.onTransferComplete();
                        }
                    }

                    @Override
                    public void onFailure(NetworkException e) {
                        onTicketTransferListener.onTransferFailed(e);
                    }
                });
    }

    /**
     * Posts without a body to a path built from transferId, with the configured skin id as the ss
     * query parameter. Unlike transferTickets it does not check login first, so getUser() must
     * already be non-null when it is called.
     */
    public void recallTransferTicket(final String transferId, final OnRecallTicketListener listener) {
        final TransferTicketResponse genericResponse = new TransferTicketResponse();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        Map<String, Object> query = new HashMap<String, Object>() {{
            put("ss", Configs.getFlashSeatsSiteSkinId());
        }};

        Map<String, Object> header = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("Token", getUser().getToken());
        }};

        // For example, an id of "T42" yields the path "Transfers.svc/T42/RecallTransfer".
        String path = String.format("Transfers.svc/%s/RecallTransfer", transferId);

        httpClient.post(path, query, header, null,
                true, TransferTicketResponse.class, new HttpClientCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        TransferTicketResponse transferTicketResponse = (TransferTicketResponse) object;
                        if (null == transferTicketResponse || (transferTicketResponse.errorCode != 0 && transferTicketResponse.errorMessages.length > 0)) {
                            if (null == transferTicketResponse) {
                                transferTicketResponse = genericResponse;
                            }

                            String errorMessage = "Unable to share ticket(s)";
                            // For a server error the first server message is used. The exception
                            // code is taken from the response, or 400 when the generic fallback
                            // replaced a null body.
                            if (transferTicketResponse != null && transferTicketResponse.errorMessages != null
                                    && transferTicketResponse.errorMessages.length > 0) {
                                errorMessage = transferTicketResponse.errorMessages[0];
                            }

                            NetworkException ne = new NetworkException(errorMessage, transferTicketResponse.errorCode);
                            listener.onRecallFailed(ne);
                        } else {
                            listener.onRecallComplete();
                        }
                    }

                    @Override
                    public void onFailure(NetworkException e) {
                        listener.onRecallFailed(e);
                    }
                });
    }

    /**
     * When online, starts four requests: available, forwarded, received and listed. They share the
     * counter and the four lists. Each success adds its orders to its own list and calls
     * checkAndMergeOrders, and the fourth counted call merges, caches and reports. A request that
     * ends in a real error reports straight to the listener without counting, so the merged result
     * is delivered only when all four finish without one. Offline, the cached orders are returned
     * instead.
     */
    public void getUserEvents(final OnEventsReceivedListener listener) {
        // Counts completed requests across all four callbacks; AtomicInteger makes the increment
        // and read a single step.
        final AtomicInteger counter = new AtomicInteger();
        final List<Order> receivedOrders = new ArrayList<>();
        final List<Order> forwardedOrders = new ArrayList<>();
        final List<Order> availableOrders = new ArrayList<>();
        final List<Order> listedOrders = new ArrayList<>();

        if (ConnectionManager.getInstance().isConnected()) {
            // Shared fallback for a null failure body from any of the four requests.
            final OrderResponse genericResponse = new OrderResponse();
            genericResponse.errorCode = 400;
            genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

            // Available
            getEvents(new OnEventsReceivedListener() {
                @Override
                public void onEventsReceived(List<Order> events) {
                    availableOrders.addAll(events);
                    checkAndMergeOrders(availableOrders, receivedOrders, forwardedOrders, listedOrders, counter, listener);
                }

                @Override
                public void onEventsReceivedFailure(OrderResponse orderResponse) {
                    // A failure object that has code 0 or no messages is not treated as an error.
                    // It counts as a finished request with nothing added.
                    if (null == orderResponse || (orderResponse.errorCode != 0 && orderResponse.errorMessages.length > 0)) {
                        if (null == orderResponse) {
                            orderResponse = genericResponse;
                        }

                        listener.onEventsReceivedFailure(orderResponse);
                    } else {
                        checkAndMergeOrders(availableOrders, receivedOrders, forwardedOrders, listedOrders, counter, listener);
                    }
                }
            });

            // Forwarded
            OnEventsReceivedListener onEventsForwardedReceivedListener = new OnEventsReceivedListener() {
                @Override
                public void onEventsReceived(List<Order> events) {
                    forwardedOrders.addAll(events);
                    checkAndMergeOrders(availableOrders, receivedOrders, forwardedOrders, listedOrders, counter, listener);
                }

                @Override
                public void onEventsReceivedFailure(OrderResponse orderResponse) {
                    if (null == orderResponse || (orderResponse.errorCode != 0 && orderResponse.errorMessages.length > 0)) {
                        if (null == orderResponse) {
                            orderResponse = genericResponse;
                        }

                        listener.onEventsReceivedFailure(orderResponse);
                    } else {
                        checkAndMergeOrders(availableOrders, receivedOrders, forwardedOrders, listedOrders, counter, listener);
                    }
                }
            };
            // Transferred tickets are fetched twice, once for each direction, and each result
            // keeps the state it was requested with.
            getTransferredEvents(TicketState.Forwarded, onEventsForwardedReceivedListener);

            getTransferredEvents(TicketState.Received, new OnEventsReceivedListener() {
                @Override
                public void onEventsReceived(List<Order> events) {
                    receivedOrders.addAll(events);
                    checkAndMergeOrders(availableOrders, receivedOrders, forwardedOrders, listedOrders, counter, listener);
                }

                @Override
                public void onEventsReceivedFailure(OrderResponse orderResponse) {
                    if (null == orderResponse || (orderResponse.errorCode != 0 && orderResponse.errorMessages.length > 0)) {
                        if (null == orderResponse) {
                            orderResponse = genericResponse;
                        }

                        listener.onEventsReceivedFailure(orderResponse);
                    } else {
                        checkAndMergeOrders(availableOrders, receivedOrders, forwardedOrders, listedOrders, counter, listener);
                    }
                }
            });

            // Listed
            getListedEvents(new OnEventsReceivedListener() {
                @Override
                public void onEventsReceived(List<Order> events) {
                    listedOrders.addAll(events);
                    checkAndMergeOrders(availableOrders, receivedOrders, forwardedOrders, listedOrders, counter, listener);
                }

                @Override
                public void onEventsReceivedFailure(OrderResponse orderResponse) {
                    if (null == orderResponse || (orderResponse.errorCode != 0 && orderResponse.errorMessages.length > 0)) {
                        if (null == orderResponse) {
                            orderResponse = genericResponse;
                        }

                        listener.onEventsReceivedFailure(orderResponse);
                    } else {
                        checkAndMergeOrders(availableOrders, receivedOrders, forwardedOrders, listedOrders, counter, listener);
                    }
                }
            });
        } else {
            // Return cached data
            List<Order> orders = CacheManager.getInstance().getOrders();

            if (orders != null && orders.size() > 0) {
                listener.onEventsReceived(orders);
            } else {
                listener.onEventsReceivedFailure(new OrderResponse());
            }
        }
    }

    /**
     * Posts the device and member ids to the grouped-tickets endpoint and passes the returned
     * orders through unchanged; unlike the transferred and listed fetchers, it sets no ticket
     * state. It has no login check, so a user must exist.
     */
    public void getEvents(final OnEventsReceivedListener callBack) {
        final OrderResponse genericResponse = new OrderResponse();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SiteSkinId", 0);
            jsonObject.put("MemberId", getUser().getMemberId());
            jsonObject.put("MobileId", getUser().getMobileId());
            jsonObject.put("DeviceType", DeviceManager.getInstance().getCurrentDevice().getOs());
            jsonObject.put("DeviceIdentifier", DeviceUtils.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> header = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("Token", getUser().getToken());
        }};

        httpClient.post("Members.svc/GroupedTickets", null, header, jsonObject.toString(),
                true, OrderResponse.class, new HttpClientCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        OrderResponse orderResponse = (OrderResponse) object;
                        // Same error rule as login; a null body is replaced with the generic 400
                        // response.
                        if (null == orderResponse || (orderResponse.errorCode != 0 && orderResponse.errorMessages.length > 0)) {
                            if (null == orderResponse) {
                                orderResponse = genericResponse;
                            }

                            callBack.onEventsReceivedFailure(orderResponse);
                        } else {
                            callBack.onEventsReceived(orderResponse.getOrders());
                        }
                    }

                    @Override
                    public void onFailure(NetworkException e) {
                        // Transport failures become an OrderResponse with the exception's code and
                        // message.
                        callBack.onEventsReceivedFailure(new OrderResponse() {{
                            errorCode = e.getErrorCode();
                            errorMessages = new String[]{e.getMessage()};
                        }});
                    }
                });
    }

    /**
     * Fetches transfers in one direction with a GET whose query carries the skin id, the member id
     * and the state value. Every returned ticket is stamped with that state. Each order is cloned
     * and given a fresh ticket list, so the merge later tells forwarded and received copies apart.
     */
    public void getTransferredEvents(final TicketState state,
            final OnEventsReceivedListener listener) {
        final OrderResponse genericResponse = new OrderResponse();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        // Without a session the generic 400 failure is reported and no request is sent.
        if (!getInstance().isUserLoggedIn()) {
            listener.onEventsReceivedFailure(genericResponse);
            return;
        }

        Map<String, Object> header = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("Token", getUser().getToken());
        }};

        Map<String, Object> queryParams = new HashMap<String, Object>() {{
            put("ss", Configs.getFlashSeatsSiteSkinId());
            put("mi", getUser().getMemberId());
            put("tas", state.getVal());
            put("ta", "");
        }};

        httpClient.get("Transfers.svc/", queryParams, header,
                true, TransfersResponse.class, new HttpClientCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        TransfersResponse response = (TransfersResponse) object;
                        if (null == response || (response.errorCode != 0 && response.errorMessages.length > 0)) {
                            // On a server error, the server's code and messages are copied into
                            // the generic object. The listener therefore always receives the same
                            // object, holding either the server details or the generic ones.
                            if (null != response) {
                                genericResponse.errorCode = response.errorCode;
                                genericResponse.errorMessages = response.errorMessages;
                            }

                            listener.onEventsReceivedFailure(genericResponse);
                        } else {
                            List<Order> orders = new ArrayList<>();

                            for (Order order : response.getOrders()) {
                                List<Ticket> tickets = new ArrayList<>();
                                for (Ticket ticket : order.getTickets()) {
                                    // setState changes the Ticket object itself, so the state is
                                    // also set on the instance held by the original order.
                                    ticket.setState(state);
                                    tickets.add(ticket);
                                }
                                Order newOrder = (Order) order.clone();
                                newOrder.setTickets(tickets);
                                orders.add(newOrder);
                            }

                            listener.onEventsReceived(orders);
                        }
                    }

                    @Override
                    public void onFailure(NetworkException e) {
                        listener.onEventsReceivedFailure(new OrderResponse() {{
                            errorCode = e.getErrorCode();
                            errorMessages = new String[]{e.getMessage()};
                        }});
                    }
                });
    }

    /**
     * Posts to the offer-listings endpoint and marks every ticket in the returned orders as
     * Listed. It first hands the orders to the listener and only then saves the listing records.
     * Without a session it fails with the generic response and sends nothing.
     */
    public void getListedEvents(final OnEventsReceivedListener listener) {
        final OrderResponse genericResponse = new OrderResponse();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        if (!getInstance().isUserLoggedIn()) {
            listener.onEventsReceivedFailure(genericResponse);
            return;
        }

        Map<String, Object> header = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("Token", getUser().getToken());
        }};

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SiteSkinId", 0);
            jsonObject.put("MemberId", getUser().getMemberId());
            jsonObject.put("MobileId", getUser().getMobileId());
            jsonObject.put("DeviceType", DeviceManager.getInstance().getCurrentDevice().getOs());
            jsonObject.put("DeviceIdentifier", DeviceUtils.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        httpClient.post("Members.svc/OfferListings", null, header, jsonObject.toString(),
                true, OfferListings.class, new HttpClientCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        OfferListings listings = (OfferListings) object;
                        // Server errors here are always reported with the generic response, so the
                        // server's own code and messages are not passed on.
                        if (null == listings || (listings.errorCode != 0 && listings.errorMessages.length > 0)) {
                            listener.onEventsReceivedFailure(genericResponse);
                        } else {

                            for (Order order : listings.getOrders()) {
                                for (Ticket ticket : order.getTickets()) {
                                    ticket.setState(TicketState.Listed);
                                }
                            }

                            // The listener runs before saveListings, so code inside the callback
                            // that reads listings from the cache still sees the previous data.
                            listener.onEventsReceived(listings.getOrders());
                            saveListings(listings.getListings());
                        }
                    }

                    @Override
                    public void onFailure(NetworkException e) {
                        listener.onEventsReceivedFailure(new OrderResponse() {{
                            errorCode = e.getErrorCode();
                            errorMessages = new String[]{e.getMessage()};
                        }});
                    }
                });
    }

    /**
     * Only the call that takes the counter to exactly 4 does any work, and it reads all four lists
     * at that moment. The lists are concatenated as available, received, forwarded, listed. That
     * order decides which state wins in updatedOrdersWithTickets, because later entries update
     * earlier ones.
     */
    private void checkAndMergeOrders(List<Order> available, List<Order> received, List<Order> forwarded,
            List<Order> listed, AtomicInteger counter, OnEventsReceivedListener listener) {
        if (counter.incrementAndGet() == 4) {
            List<Order> orders = new ArrayList<>();
            orders.addAll(available);
            orders.addAll(received);
            orders.addAll(forwarded);
            orders.addAll(listed);
            List<Order> mergedOrders = updatedOrdersWithTickets(orders);

            // Save orders
            CacheManager.getInstance().saveOrderData(mergedOrders.toArray(new Order[]{}));
            listener.onEventsReceived(mergedOrders);
        }
    }

    /**
     * Groups orders by order id and tickets by ticket id. The first occurrence of a ticket is kept
     * and later occurrences update it in place. The last order object seen for each id is
     * returned, carrying the union of that id's tickets; earlier order objects with the same id
     * are dropped. The result order follows HashMap iteration and is not defined.
     */
    private List<Order> updatedOrdersWithTickets(List<Order> orders) {
        Map<Long, Map<Long, Ticket>> allTickets = new HashMap<>();
        Map<Long, Order> allOrders = new HashMap<>();

        for (Order order : orders) {
            Map<Long, Ticket> eventTickets = new HashMap<>();
            // The ticket map for an order id is created once and reused by later orders with the
            // same id, which is how tickets from all four sources accumulate.
            if (allTickets.get(order.getOrderId()) == null) {
                allTickets.put(order.getOrderId(), eventTickets);
            } else {
                eventTickets = allTickets.get(order.getOrderId());
            }

            for (Ticket ticket : order.getTickets()) {
                Ticket storedTicket = eventTickets.get(ticket.getTicketId());

                // An update from a later copy. With a forwarded email, the email is copied and the
                // state taken, except that Available is kept over Received. Without one, the email
                // becomes "" and the state and listing id are copied. For example, ticket 7
                // Available, then Received with an email, stays Available with the email set; a
                // later Listed copy with no email then makes it Listed with email "" and its
                // listing id.
                if (storedTicket != null) {
                    if (ticket.getForwardedEmail() != null) {
                        storedTicket.setForwardedEmail(ticket.getForwardedEmail());
                        if (storedTicket.getState() == TicketState.Available
                                && ticket.getState() == TicketState.Received) {
                            storedTicket.setState(TicketState.Available);
                        } else {
                            storedTicket.setState(ticket.getState());
                        }
                    } else {
                        storedTicket.setForwardedEmail("");
                        storedTicket.setState(ticket.getState());
                        storedTicket.setListingId(ticket.getListingId());
                    }

                    // Forwarded name, message and action id only overwrite when the incoming copy
                    // has them, so a later copy lacking these fields keeps the earlier values.
                    if (ticket.getForwardedFirstName() != null) {
                        storedTicket.setForwardedFirstName(ticket.getForwardedFirstName());
                    }

                    if (ticket.getForwardedLastName() != null) {
                        storedTicket.setForwardedLastName(ticket.getForwardedLastName());
                    }

                    if (ticket.getForwardedMessage() != null) {
                        storedTicket.setForwardedMessage(ticket.getForwardedMessage());
                    }

                    if (ticket.getForwardedActionId() != null) {
                        storedTicket.setForwardedActionId(ticket.getForwardedActionId());
                    }

                    eventTickets.put(storedTicket.getTicketId(), storedTicket);
                } else {
                    eventTickets.put(ticket.getTicketId(), ticket);
                }
            }

            // Each order object gets the tickets accumulated so far for its id. Only the last one
            // for an id, which the map below keeps, ends up holding the full set.
            order.setTickets(new ArrayList<>(eventTickets.values()));
            allOrders.put(order.getOrderId(), order);
        }

        return new ArrayList<>(allOrders.values());
    }

    /**
     * Reads cached orders and skips events that are neither today nor later than now. An event
     * earlier today is kept. Of the rest, orders with at least one transferred ticket are
     * returned. The HashSet removes duplicates as Order's equals and hashCode define them, and
     * leaves the result order undefined.
     */
    public List<Order> getMyTransfers() {
        List<Order> orders = CacheManager.getInstance().getOrders();
        Set<Order> myTransferEvents = new HashSet<>();

        for (Order eventOrder : orders) {
            // For example, an event that started yesterday is skipped, while one that started an
            // hour ago today passes because isToday is true.
            if (!DateUtils.isToday(eventOrder.getEvent().getLocalStartDateTime()) && !eventOrder.getEvent().getLocalStartDateTime().after(new Date())) {
                continue;
            }

            if (eventOrder.transferredTickets().size() > 0) {
                myTransferEvents.add(eventOrder);
            }
        }

        return new ArrayList<>(myTransferEvents);
    }

    /**
     * Returns cached orders that still have an available or listed ticket, with no date filter.
     * Duplicates are removed through the HashSet, and the result order is undefined.
     */
    public List<Order> getMyEvents() {
        List<Order> orders = CacheManager.getInstance().getOrders();
        Set<Order> myEvents = new HashSet<>();

        for (Order eventOrder : orders) {
            int availableTickets = eventOrder.availableTickets().size();
            int listedTickets = eventOrder.listedTickets().size();
            if (availableTickets > 0 || listedTickets > 0) {
                myEvents.add(eventOrder);
            }
        }

        return new ArrayList<>(myEvents);
    }

    public List<Ticket> getTickets(List<Long> ticketIds) {
        // The ids are copied into a new ArrayList and that list is passed to the cache call, not
        // the caller's list.
        ArrayList<Long> ids = new ArrayList<>(ticketIds.size());
        ids.addAll(ticketIds);
        return CacheManager.getInstance().getTickets(ids);
    }

    /**
     * The listings go into the cache; getListedEvents calls this after each successful fetch.
     */
    public void saveListings(List<TicketListing> listings) {
        CacheManager.getInstance().saveListingData(listings);
    }

    /**
     * Cache-only lookup by listing id; no network call is made.
     */
    public List<TicketListing> getListings(List<Long> listingIds) {
        return CacheManager.getInstance().getListings(listingIds);
    }

    /**
     * Fetch available payment methods
     */
    public void getPaymentMethods(final OnPaymentMethodsReceivedListener listener) {
        // Fallback for a null body: code 400 and the generic message.
        final PaymentSettlementMethodsResponse genericResponse = new PaymentSettlementMethodsResponse();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SiteSkinId", Configs.getFlashSeatsSiteSkinId());
            jsonObject.put("MemberId", getUser().getMemberId());
            jsonObject.put("MobileId", getUser().getMobileId());
            jsonObject.put("DeviceType", DeviceManager.getInstance().getCurrentDevice().getOs());
            jsonObject.put("DeviceIdentifier", DeviceManager.getInstance().getCurrentDevice().getId());
            jsonObject.put("ActivityType", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> header = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("Token", getUser().getToken());
        }};

        httpClient.post("Members.svc/PaymentSettlementMethods", null, header, jsonObject.toString(),
                true, PaymentSettlementMethodsResponse.class, new HttpClientCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        PaymentSettlementMethodsResponse response = (PaymentSettlementMethodsResponse) object;

                        // Same error rule as login. A failure passes the whole response object,
                        // and a success passes only its settlement methods.
                        if (null == response || (response.errorCode != 0 && response.errorMessages.length > 0)) {
                            if (null == response) {
                                response = genericResponse;
                            }

                            //show error
                            listener.onPaymentMethodsReceivedFailure(response);
                        } else {
                            //return list of payment methods
                            listener.onPaymentMethodsReceivedSucess(response.getSettlementMethods());
                        }
                    }

                    @Override
                    public void onFailure(NetworkException e) {
                        // Transport failures are wrapped as a plain BaseResonseModel, not as a
                        // PaymentSettlementMethodsResponse, so the failure callback accepts the
                        // base type.
                        listener.onPaymentMethodsReceivedFailure(new BaseResonseModel() {{
                            errorCode = e.getErrorCode();
                            errorMessages = new String[]{e.getMessage()};
                        }});
                    }
                });
    }

    /**
     * Sends the full card and billing details with the session headers. Success needs both the
     * usual error check and a statusCode of "200". Null bodies and non-200 results fall back to
     * BaseResonseModel.getGenericResponse().
     */
    public void addCreditCard(final CreditCard creditCard,
            final OnAddCrediCardListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SiteSkinId", Configs.getFlashSeatsSiteSkinId());
            jsonObject.put("MemberId", getUser().getMemberId());
            jsonObject.put("MobileId", getUser().getMobileId());
            jsonObject.put("DeviceType", DeviceManager.getInstance().getCurrentDevice().getOs());
            jsonObject.put("DeviceIdentifier", DeviceManager.getInstance().getCurrentDevice().getId());
            jsonObject.put("ActivityType", 1);
            jsonObject.put("FullName", creditCard.getFullName());
            // The card type is sent as its enum ordinal, so reordering or inserting constants in
            // that enum changes the number the server receives.
            jsonObject.put("CreditCardType", creditCard.getCardType().ordinal());
            jsonObject.put("CreditCardNumber", creditCard.getCardNumber());
            jsonObject.put("ExpirationMonth", creditCard.getExpMonth());
            jsonObject.put("ExpirationYear", creditCard.getExpYear());
            jsonObject.put("SecurityCode", creditCard.getSecurityCode());
            jsonObject.put("BillingAddress1", creditCard.getAddressLineOne());
            jsonObject.put("BillingAddress2", creditCard.getAddressLineTwo());
            jsonObject.put("City", creditCard.getCity());
            jsonObject.put("ZipCode", creditCard.getZipCode());
            jsonObject.put("StateId", creditCard.getStateId());
            jsonObject.put("CountryId", creditCard.getCountryId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> header = new HashMap<String, Object>() {
            {
                put("Authorization", basicAuth);
                put("MemberId", getUser().getMemberId());
                put("MobileId", getUser().getMobileId());
                put("Token", getUser().getToken());
            }
        };

        httpClient.post("Members.svc/CreditCards", null, header, jsonObject.toString(), true,
                BaseResonseModel.class, new HttpClientCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        BaseResonseModel response = (BaseResonseModel) object;
                        // Errors are detected by the same rule as login. A null body is replaced
                        // with the model's shared generic response.
                        if (null == response || (response.errorCode != 0 && response.errorMessages.length > 0)) {
                            if (null == response) {
                                response = BaseResonseModel.getGenericResponse();
                            }

                            listener.onAddCrediCardFailed(response);
                        } else {
                            // A success is reported only when statusCode is "200". Any other
                            // status, or none, is reported as a failure with the generic message.
                            if ("200".equals(response.statusCode)) {
                                listener.onAddCrediCardSuccess(response);
                            } else {
                                listener.onAddCrediCardFailed(BaseResonseModel.getGenericResponse());
                            }
                        }
                    }

                    @Override
                    public void onFailure(NetworkException e) {
                        // Transport failures are wrapped into a BaseResonseModel with the
                        // exception's code and message.
                        listener.onAddCrediCardFailed(new BaseResonseModel() {{
                            errorCode = e.getErrorCode();
                            errorMessages = new String[]{e.getMessage()};
                        }});
                    }
                });
    }
}
