/*
 * Robolectric tests run TestModule's card jobs end to end. call hands each job JSON options and
 * captures the JSONObject that its callback receives, and expect compares that answer as a whole.
 * setUp clears the static detection results and the card SDK singleton, points the server-IP
 * property at a loopback CA that is started once per class, and grants phone permissions to a
 * fresh activity. Detection and certificate issuance finish later, so await polls while idling the
 * main looper. The long test depends on its own order: later steps reuse the key, PINs and flags
 * that earlier steps left behind.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valvivo.cardSDKLib.SkfSyncInterface;

import castub.CaServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.comutil.ConstantUtil;
import io.dcloud.uniplugin.comutil.SharedPreferenceUtil;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import simstub.SimCardApplet;

@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
    /**
     * The answers report the applet's ICCID cut to its first 19 characters, so every expected
     * ICCID is built from this.
     */
    static final String ICCID = SimCardApplet.ICCID.substring(0, 19);
    /**
     * Base URL of the CA started once for the class; setUp copies it into the system property
     * before each test.
     */
    static String caServer;
    Activity page;
    TestModule module;

    /**
     * Has the shape of the module's job methods, so a method reference such as module::jumpToCheck
     * fits call.
     */
    interface Job {
        void run(JSONObject options, UniJSCallback callback) throws Exception;
    }

    @BeforeClass
    public static void startCaServer() throws Exception {
        // Port 0 lets the system choose any free loopback port.
        caServer = CaServer.start(0);
    }

    /** Detection results and the card SDK singleton live in statics: a fresh phone has neither. */
    static void freshPhone() throws Exception {
        ConstantUtil.isHave = false;
        ConstantUtil.iccid = "";
        ConstantUtil.isFirst = false;
        ConstantUtil.Pcert = "";
        ConstantUtil.sim_sit = "";
        // Sets the private static singleton to null by reflection, so SDK state from an earlier
        // test does not carry into the next one.
        Field singleton = SkfSyncInterface.class.getDeclaredField("skfSyncInterface");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** The CA on loopback, the page with the permissions jumpToCheck checks. */
    @Before
    public void setUp() throws Exception {
        freshPhone();
        System.setProperty(ConstantUtil.SERVER_IP_PROPERTY, caServer);
        page = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_SMS);
        module = new TestModule();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(page);
    }

    static JSONObject call(Job job, String options) throws Exception {
        JSONObject[] answer = new JSONObject[1];
        // The one-slot array lets the lambda store the answer; if the job never calls back
        // synchronously, call returns null.
        job.run(JSON.parseObject(options), data -> answer[0] = (JSONObject) data);
        return answer[0];
    }

    static void expect(String json, JSONObject answer) {
        // JSONObject equality compares as maps, so key order is ignored, but a missing or extra
        // key fails the test.
        assertEquals(JSON.parseObject(json), answer);
    }

    /** Runs the main looper until done holds (detection waits 1.5 s; the CA answers from another thread), at most 20 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On timeout the loop simply ends, and this assert fails the test instead of leaving it to
        // hang.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void cardJobsOnAFreshCardWithTheCaServer() throws Exception {
        SimHost.insertCard();
        expect("{haveBinded:false, iccid:''}", call(module::jumpToCheck, "{}"));
        // Pcert becomes non-empty only after detection has finished and the CA's certificates are
        // stored.
        await(() -> !ConstantUtil.Pcert.isEmpty());
        String encCert = module.ssim.getCert(false);
        assertEquals(TestModule.ByteArrayToHexString(new SCCert(encCert).getPublicKey()), ConstantUtil.Pcert);
        assertTrue(new SCCert(encCert).getIssuer().contains("Test SM2 CA"));
        // The sign key is compared in its 04-prefixed uncompressed form, so a match would mean
        // both keys were the same.
        assertNotEquals("04" + ConstantUtil.Pcert, TestModule.ByteArrayToHexString(module.ssim.getPublicKey()));  // not the sign key
        assertArrayEquals(module.ssim.getPublicKey(), new X509CertificateHolder(Base64.getDecoder().decode(module.ssim.getCert(true)))
                .getSubjectPublicKeyInfo().getPublicKeyData().getBytes());  // the CA's signCert is kept too
        String pcert = ConstantUtil.Pcert;

        // The first checkHongKa reports isFirst true; after that, getHongKaMessage reports false.
        expect("{isHaveCard:true, iccid:'" + ICCID + "', isFirst:true}", call(module::checkHongKa, "{}"));
        expect("{publicKey:'" + pcert + "', code:'200', isFirst:false}", call(module::getHongKaMessage, "{pinPasswd:'11112222'}"));
        // A PIN one digit off gives code 100 and an empty key.
        expect("{publicKey:'', code:'100', isFirst:false}", call(module::getHongKaMessage, "{pinPasswd:'11112223'}"));

        // registerCode 100 clears the first-use flag and 200 sets it; a later test shows that
        // other codes leave it alone.
        expect("{isHaveCard:true, iccid:'" + ICCID + "'}", call(module::setIsFirst, "{registerCode:'100'}"));
        assertFalse(SharedPreferenceUtil.isFirstUseCard(page));
        call(module::setIsFirst, "{registerCode:'200'}");
        assertTrue(SharedPreferenceUtil.isFirstUseCard(page));

        expect("{PINcode:'200', publicKey:'" + pcert + "', isFirst:true}", call(module::setPIN, "{setFlag:'1', newPIN:'22223333'}"));
        assertEquals("22223333", SharedPreferenceUtil.getPIN(page));
        // With setFlag 0 the old PIN must match. Once it becomes 33334444, reusing 22223333 gives
        // 300 and the stored PIN stays unchanged.
        assertEquals("200", call(module::setPIN, "{setFlag:'0', oldPIN:'22223333', newPIN:'33334444'}").get("PINcode"));
        assertEquals("300", call(module::setPIN, "{setFlag:'0', oldPIN:'22223333', newPIN:'44445555'}").get("PINcode"));
        assertEquals("33334444", SharedPreferenceUtil.getPIN(page));

        byte[] session = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(session);
        // 19 ASCII bytes padded with zeros to 32; the expected reply has no trailing zeros.
        byte[] text = Arrays.copyOf("sealed for the card".getBytes(StandardCharsets.US_ASCII), 32);  // zero-padded to whole blocks
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);  // 04 || X || Y || HASH || C
        // The session key is SM2-encrypted to the card's encryption key, whose uncompressed point
        // is 04 followed by Pcert.
        sm2.init(true, new ParametersWithRandom(new ECPublicKeyParameters(SuperSIMTest.SM2.getCurve().decodePoint(Hex.decode("04" + pcert)), SuperSIMTest.SM2), random));
        String sk = Hex.toHexString(sm2.processBlock(session, 0, 16));
        String da = Hex.toHexString(SimHost.sm4(session, text));
        expect("{reslt:'sealed for the card', code:'200'}", call(module::OpenEnvelopHK, "{sk:'" + sk + "', da:'" + da + "'}"));
        // In hex, 04 plus X plus Y takes 2 + 64 + 64 = 130 characters, so character 130 is the
        // first nibble of C3. Flipping it should make the card's check fail and return code 100.
        String badHash = sk.substring(0, 130) + (sk.charAt(130) == '0' ? '1' : '0') + sk.substring(131);  // one HASH byte changed
        expect("{reslt:'', code:'100'}", call(module::OpenEnvelopHK, "{sk:'" + badHash + "', da:'" + da + "'}"));

        call(module::setIsFirst, "{registerCode:'100'}");
        expect("{haveBinded:true, iccid:'" + ICCID + "'}", call(module::jumpToCheck, "{}"));
        // On a bound card, detection is done once the nano-SIM socket is selected; the unchanged
        // Pcert shows the same key is used.
        await(() -> module.ssim.useSimSocket == SuperSIM.SIM_NANO);
        assertEquals(pcert, ConstantUtil.Pcert);

        shadowOf(page.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Both the app permission and the subscription manager's own check are denied.
        shadowOf(SubscriptionManager.from(page)).setReadPhoneStatePermission(false);
        assertEquals("", module.getIMSI());  // asks for the permission instead of querying
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void imsiIsTheIccidOfTheCardsSlot() {
        shadowOf(SubscriptionManager.from(page)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setIccId("89860000000000000011").buildSubscriptionInfo());
        ConstantUtil.sim_sit = "1";
        // With one active subscription, sim_sit 1 and sim_sit 0 both return its ICCID.
        assertEquals("89860000000000000011", module.getIMSI());
        ConstantUtil.sim_sit = "0";
        assertEquals("89860000000000000011", module.getIMSI());  // the only active SIM
    }

    @Test
    public void jumpToCheckAfterTheCardWasTakenOut() throws Exception {
        // Denied permissions do not stop the immediate answer, which comes from the preferences
        // stored below.
        shadowOf(page.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_SMS);  // answers without them too
        SharedPreferenceUtil.setHaveCard(page, true);
        SharedPreferenceUtil.setICCID(page, ICCID);
        expect("{haveBinded:false, iccid:'" + ICCID + "'}", call(module::jumpToCheck, "{}"));
        // No card is inserted here, so detection later clears the stored flag.
        await(() -> !SharedPreferenceUtil.isHaveCard(page));
        expect("{isHaveCard:false, iccid:'', isFirst:true}", call(module::checkHongKa, "{}"));
    }

    @Test
    public void registerCodeOtherThan100Or200LeavesTheFirstUseFlag() throws Exception {
        SharedPreferenceUtil.setFirstUseCard(page, false);
        // No card is inserted, so the answer reports none.
        expect("{isHaveCard:false, iccid:''}", call(module::setIsFirst, "{registerCode:'300'}"));
        assertFalse(SharedPreferenceUtil.isFirstUseCard(page));
    }

    @Test
    public void checkHongKaOnPhoneWithNoCard() throws Exception {
        ConstantUtil.isHave = false;
        ConstantUtil.iccid = "";
        TestModule module = new TestModule();
        // Uses its own activity and module, without the permissions that setUp grants.
        module.mUniSDKInstance = new UniModule.UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        JSONObject[] answer = new JSONObject[1];
        module.checkHongKa(new JSONObject(), data -> answer[0] = (JSONObject) data);
        assertEquals(false, answer[0].get("isHaveCard"));
        assertEquals("", answer[0].get("iccid"));
        assertEquals(true, answer[0].get("isFirst"));
    }
}
