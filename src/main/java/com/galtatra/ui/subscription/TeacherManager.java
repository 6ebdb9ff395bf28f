/*
 * Asks a remote service at app start to register this install or to re-check whether stored
 * credentials grant teacher access, and records the result. checkOnStart reads any saved
 * credentials, then calls register on first start or checkValidation otherwise, and bumps a start
 * counter in private preferences. Each network call runs on its own single-thread executor, blocks
 * on the DownloadFile result, parses the body into a Gson JsonObject, writes teacher validity to
 * the credential store and hands the same object to saveOnboardingData. The static initialized
 * flag lets callers poll, through isInitialized, whether a call has finished handling its reply or
 * error.
 */
package com.galtatra.ui.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.galtatra.GaltaTraApplication;
import com.galtatra.utils.DynamicCardUtil;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.Logger;
import com.galtatra.utils.OnboardingUtil;
import com.galtatra.utils.keychain.KeyChainException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TeacherManager
{
    private static final String TAG = "TeacherManager";

    /**
     * Path suffixes appended to BASE_URL; each ends in "?" so the first query pair follows
     * directly.
     */
    private static final String BASE_URL = "https://api.service.example/";
    private static final String REGISTER_URL = "api/register.php?";
    private static final String VALIDATION_URL = "api/index.php?";
    private static final String DEBUG_URL = "api/debug-iap.php?";

    /**
     * Field names in the JSON reply; a status equal to TEACHER_VALID grants access and any other
     * value is treated as not valid.
     */
    private static final String REGISTRATION_KEY = "id";
    private static final String SUB_KEY = "sub";
    private static final String TEACHER_STATUS_KEY = "status";
    private static final String TEACHER_VALID  = "access";

    /**
     * The first five, plus IS_FULL_SCREEN_KEY, IS_PORTRAIT_KEY and DYNAMIC_CARDS_KEY, are reply
     * fields read by saveOnboardingData; the rest are query parameter names sent by register and
     * its sibling calls.
     */
    private static final String SHOW_SCREEN_KEY = "showScreen";
    private static final String SHOW_CLOSE_BUTTON_KEY = "showCloseButton";
    private static final String URL_TO_SHOW_KEY = "urlToShow";
    private static final String IDFV_KEY = "idfv";
    private static final String LANG_1_KEY = "language_setting";
    private static final String LANG_2_KEY = "app_language_setting";
    private static final String LANG_3_KEY = "language_code";
    private static final String DEVICE_KEY = "device";
    private static final String APP_VERSION_KEY = "app_version";
    private static final String APP_CODE_KEY = "app_code";
    private static final String FULL_VERSION_KEY = "full_version";
    private static final String IS_FULL_SCREEN_KEY = "full_screen";
    private static final String IS_PORTRAIT_KEY = "portrait";
    private static final String DYNAMIC_CARDS_KEY = "dynamicCards";

    private static final String REGISTRATION_ID = "registrationID";
    /**
     * Preference key for the launch counter that checkOnStart increments.
     */
    private static final String NUMBER_OF_STARTS = "numberOfStarts";

    private static final String STUDENT_URL_SCHEME = "www.learn-portal.example/register/";
    public static final String STUDENT_URL = "https://" + STUDENT_URL_SCHEME;
    /**
     * Set to true by background threads when a call finishes its reply handling, and read through
     * isInitialized.
     */
    static private boolean initialized = false;
    public TeacherManager() {

    }


    public static void checkOnStart() {
        SharedPreferences sharedPref = GaltaTraApplication.getContext().getSharedPreferences("lsPrefs", Context.MODE_PRIVATE);
        int numberOfStarts  =  sharedPref.getInt(NUMBER_OF_STARTS, 0);

        // Credentials can be null before any registration has succeeded; id and sub then stay
        // null, and checkValidation leaves them out of the query.
        CredentialStore.Credentials credentials=  GaltaTraApplication.getCredentialStore().getCredentials();
        String id  = null;
        String sub = null;
        if (credentials != null)
        {
            id = credentials.getId();
            sub = credentials.getSub();
        }

        // The first start registers to obtain an id and sub; later starts only re-validate what is
        // stored.
        if (LSUserHandlerUtil.isFirstStart()){
            register();
        } else {
            checkValidation(id, sub, null);
        }
        // The counter is updated right after the network work is queued, so it changes before any
        // reply arrives and whatever the outcome.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(NUMBER_OF_STARTS, numberOfStarts+1);
        editor.apply();
    }

    private static void register() {
        // A fresh executor is created for every call, so separate calls can run at the same time.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
       executorService.submit(()-> {
            String idfv = "";
            // Language codes have "-" replaced by "_", so an asset code such as "pt-BR" is sent as
            // "pt_BR"; full_version is sent as the literal text true or false.
            String url = BASE_URL

                    + REGISTER_URL
                    + IDFV_KEY + "="
                    + idfv

                    + "&"
                    + LANG_1_KEY
                    + "="
                    + Resources.getSystem().getConfiguration().locale.getLanguage()
                    + "&"
                    + LANG_2_KEY + "="
                    + GaltaTraApplication.localeManager.getMenuLanguage().getAssetCode().replace("-", "_")
                    + "&"
                    + LANG_3_KEY
                    + "="
                    + GaltaTraApplication.localeManager.getLearningLanguage().getAssetCode().replace("-", "_")
                    + "&"
                    + DEVICE_KEY
                    + "="
                    + "Android"

                    + "&"
                    + APP_VERSION_KEY
                    + "="
                    + "2.6.5"

                    + "&"
                    + APP_CODE_KEY
                    + "="
                    + "pt-BR"

                    + "&"
                    + FULL_VERSION_KEY
                    + "="
                    + (GaltaTraApplication.getInappHelper().isFullversion() ? "true" : "false");


            ByteArrayOutputStream response = null;
            try
            {
                // get() blocks this worker thread until the download finishes; a null result means
                // no body, so credentials are left untouched and only the flag is set.
                response = new DownloadFile().execute(url).get();
                if (response == null)
                {
                    initialized = true;
                    return ;
                }
                // The body is decoded as UTF-8, then re-encoded and wrapped in a reader for Gson.
                String json = new String(response.toByteArray(), "UTF-8");
                Gson gson = new Gson();

                byte ptext[] = json.getBytes("UTF-8");

                InputStream is = new ByteArrayInputStream(ptext);
                JsonObject welcomeInfo  = gson.fromJson(new InputStreamReader(is), JsonObject.class);
                // All three fields are required; if any is missing, nothing is stored, but the
                // onboarding data below is still saved. An empty body parses to null, and the
                // resulting exception falls into the catch below.
                if (welcomeInfo.getAsJsonPrimitive(SUB_KEY) == null
                        || welcomeInfo.getAsJsonPrimitive(REGISTRATION_KEY) == null
                        || welcomeInfo.getAsJsonPrimitive(TEACHER_STATUS_KEY) == null)
                {
                    Logger.log(TAG, "no id or sub for this user");
                    initialized = true;
                }
                else
                {
                    String sub = welcomeInfo.getAsJsonPrimitive(SUB_KEY).getAsString();
                    String id = welcomeInfo.getAsJsonPrimitive(REGISTRATION_KEY).getAsString();
                    String status = welcomeInfo.getAsJsonPrimitive(TEACHER_STATUS_KEY).getAsString();
                    GaltaTraApplication.getCredentialStore().setCredentials(sub, id);

                    // The comparison is exact and case-sensitive: "access" stores true, while
                    // "Access" or any other text stores false.
                    if (status.equals(TEACHER_VALID))
                    {
                        GaltaTraApplication.getCredentialStore().setTeacherValid(true);
                    }
                    else
                    {
                        GaltaTraApplication.getCredentialStore().setTeacherValid(false);
                    }
                    initialized = true;
                }

                // Runs in both branches, so onboarding settings and cards from the reply are kept
                // even when credentials were missing.
                saveOnboardingData(welcomeInfo);
            }
            catch (RuntimeException | ExecutionException | InterruptedException | IOException | KeyChainException e)
            {
                e.printStackTrace();
                Logger.error(TAG, "registration failed");
                try
                {
                    GaltaTraApplication.getCredentialStore().setTeacherValid(false);
                    initialized = true;
                }
                catch (KeyChainException ex) {
                    ex.printStackTrace();
                }
            }
            finally
            {
                // The buffer is closed on every path, including the early return on a null
                // response.
                if (response != null)
                {
                    try
                    {
                        response.close();
                    }
                    catch (IOException e) {
                        Logger.error(TAG, "Failed to close stream", e);
                    }
                }
            }
        });
    }

    /**
     * Sends purchase-state details to the debug endpoint in the background; the response is
     * ignored, and the flag is set in finally whether or not the request succeeded.
     */
    public static void inappDebug(boolean savedState, boolean currentStatus, String receiptRawData, boolean newPurchase) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> {
            String url = BASE_URL
                    + DEBUG_URL
                    + DEVICE_KEY
                    + "="
                    + "Android"

                    + "&"
                    + APP_VERSION_KEY
                    + "="
                    + "2.6.5"

                    + "&"
                    + "saved_state"
                    + "="
                    + savedState

                    + "&"
                    + "current_state"
                    + "="
                    + currentStatus

                    + "&"
                    + "iap_list"
                    + "="
                    + receiptRawData

                    + "&"
                    + "new_purchase"
                    + "="
                    + newPurchase
;


            try
            {
                new DownloadFile().execute(url).get();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt status that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            } finally {
                initialized = true;
            }
        });
    }


    /**
     * Re-checks teacher access for the given id and sub; teacherCallback may be null and, when
     * given, is invoked on the worker thread.
     */
    public static void checkValidation(String id, String sub, TeacherCallback teacherCallback)
    {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(()-> {

            StringBuilder urlBuilder = new StringBuilder(BASE_URL);
            urlBuilder.append(VALIDATION_URL);

            // Every pair ends with "&", so the finished query keeps a trailing separator.
            urlBuilder.append(APP_VERSION_KEY).append("=").append("2.6.5").append("&");
            urlBuilder.append(APP_CODE_KEY).append("=").append("pt-BR").append("&");

            urlBuilder.append(FULL_VERSION_KEY).append("=").append((GaltaTraApplication.getInappHelper().isFullversion() ? "true" : "false")).append("&");
            // Null values are skipped entirely rather than sent as empty parameters.
            if (id != null) {
                urlBuilder.append("id=").append(id).append("&");
            }
            if (sub != null) {
                urlBuilder.append("sub=").append(sub).append("&");
            }

            String url = urlBuilder.toString();

            ByteArrayOutputStream response = null;
            try
            {
                response = new DownloadFile().execute(url).get();
                // Unlike register, an empty download returns without setting initialized or
                // calling the callback.
                if (response == null) {
                    return;
                }
                String json = new String(response.toByteArray(), "UTF-8");
                Gson gson = new Gson();

                byte ptext[] = json.getBytes("UTF-8");

                InputStream is = new ByteArrayInputStream(ptext);
                JsonObject welcomeInfo = gson.fromJson(new InputStreamReader(is), JsonObject.class);

                if (welcomeInfo != null && welcomeInfo.getAsJsonPrimitive(TEACHER_STATUS_KEY) != null) {
                    String status = welcomeInfo.getAsJsonPrimitive(TEACHER_STATUS_KEY).getAsString();
                    Logger.log(TAG, "teacher login result: " + (status.equals(TEACHER_VALID) ? "valid" : "not valid" ) );
                    if (status.equals(TEACHER_VALID))
                    {
                        GaltaTraApplication.getCredentialStore().setTeacherValid(true);
                    } else
                    {
                        GaltaTraApplication.getCredentialStore().setTeacherValid(false);
                    }
                    initialized = true;
                    // The callback runs only when a status was present; it is not called for a
                    // missing status, an empty download or an exception.
                    if (teacherCallback != null) {
                        teacherCallback.onCheckedResult(status.equals(TEACHER_VALID));
                    }
                } else {
                    // A reply without status counts as not valid.
                    Logger.error(TAG, "no id or sub for this user");
                    initialized = true;
                    GaltaTraApplication.getCredentialStore().setTeacherValid(false);
                }

                // welcomeInfo can be null here; the resulting exception is caught and logged
                // inside saveOnboardingData.
                saveOnboardingData(welcomeInfo);
            }
            catch (RuntimeException | ExecutionException | InterruptedException |  KeyChainException | UnsupportedEncodingException  e)
            {
                e.printStackTrace();
                initialized = true;
                Logger.error(TAG, "registration failed");
            }
            finally
            {
                if (response != null)
                {
                    try
                    {
                        response.close();
                    }
                    catch (IOException e) {
                        Logger.error(TAG, "Failed to close stream", e);
                    }
                }
            }
        }
        );
    }

    /**
     * Missing fields arrive as null in OnboardingUtil; a non-primitive field or a non-array
     * dynamicCards value throws, and the broad catch logs it instead of failing the caller.
     */
    private static void saveOnboardingData(JsonObject welcomeInfo) {
        try {
            OnboardingUtil.saveOnboardingData(getJsonObject(welcomeInfo, SHOW_SCREEN_KEY),
                    getJsonObject(welcomeInfo, SHOW_CLOSE_BUTTON_KEY),
                    getJsonObject(welcomeInfo, URL_TO_SHOW_KEY),
                    getJsonObject(welcomeInfo, IS_FULL_SCREEN_KEY),
                    getJsonObject(welcomeInfo, IS_PORTRAIT_KEY));
            DynamicCardUtil.saveDynamicCards(welcomeInfo.getAsJsonArray(DYNAMIC_CARDS_KEY));
        } catch (Exception e) {
            Log.e(TAG, "Missing parameter from JSON.", e);
        }
    }

    /**
     * Returns the primitive's text form, for example a JSON true becomes "true", or null when the
     * field is absent; an object or array under that name throws ClassCastException.
     */
    private static String getJsonObject(JsonObject welcomeInfo, String name){
        JsonPrimitive welcomeInfo1 = welcomeInfo.getAsJsonPrimitive(name);
        return welcomeInfo1 != null ? welcomeInfo1.getAsString() : null;
    }

    /**
     * Returns true once any call has set the flag; it is never reset to false.
     */
    public static boolean isInitialized()
    {
        return initialized;
    }


    /**
     * Receives the outcome of checkValidation; status is true only when the reply status equals
     * TEACHER_VALID.
     */
    interface TeacherCallback
    {
        void onCheckedResult(boolean status);
    }
}
