/*
 * Drives AndHKTest end to end against the card that SimHost inserts and the CA server that
 * CaServer starts. It covers detection, certificate enrollment, the callback answers, opening an
 * envelope, PIN handling, slot lookup, a restart that reads the certificate back, and container
 * deletion. Before each test, start resets the SDK singleton and ConstantUtil's static fields,
 * then builds an Activity with READ_PHONE_STATE granted. Detection runs on the main looper, so
 * awaitCert idles the looper until Pcert is filled. Any assertion that reads ConstantUtil must
 * come after that wait.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.alibaba.fastjson.JSONObject;
import com.valvivo.cardSDKLib.SkfSyncInterface;

import castub.CaServer;
import io.dcloud.uniplugin.comutil.ConstantUtil;
import io.dcloud.uniplugin.comutil.SharedPreferenceUtil;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import simstub.SimCardApplet;

@RunWith(RobolectricTestRunner.class)
public class AndHKTestTest {
    /**
     * The SM2 curve domain, used to rebuild the card's encryption key from Pcert when sealing the
     * envelope.
     */
    static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    static String ca;
    Activity activity;

    @Before
    public void start() throws Exception {
        // ca is static, so the CA is started once for the whole class and its address is reused by
        // every later test.
        if (ca == null) ca = CaServer.start(0);
        System.setProperty(ConstantUtil.SERVER_IP_PROPERTY, ca);
        // Clears the SDK's static skfSyncInterface field so a test does not inherit the previous
        // test's SDK object.
        Field sdk = SkfSyncInterface.class.getDeclaredField("skfSyncInterface");
        sdk.setAccessible(true);
        sdk.set(null, null);
        // ConstantUtil's fields are static and outlive a test; awaitCert in particular relies on
        // Pcert starting empty.
        ConstantUtil.isHave = false;
        ConstantUtil.iccid = "";
        ConstantUtil.Pcert = "";
        ConstantUtil.sim_sit = "";
        // The card goes in before the Activity exists, so it is in place ahead of the first
        // enumeration.
        SimHost.insertCard();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stop() {
        // Without this, other test classes in the same JVM would still see this class's CA
        // address.
        System.clearProperty(ConstantUtil.SERVER_IP_PROPERTY);
    }

    /** Runs the main looper until detection (and the CA's answer) has set Pcert. */
    static void awaitCert() throws InterruptedException {
        // Gives up after 30 seconds without failing itself; a timeout shows up as the following
        // assertions failing on an empty Pcert.
        for (long end = System.currentTimeMillis() + 30000; ConstantUtil.Pcert.isEmpty() && System.currentTimeMillis() < end; ) {
            SimHost.idle();
            Thread.sleep(20);
        }
    }

    /**
     * Replaces the active subscriptions with one per ICCID, kept in argument order.
     */
    void subscriptions(String... iccids) {
        shadowOf(SubscriptionManager.from(activity)).setActiveSubscriptionInfos(Arrays.stream(iccids)
                .map(i -> SubscriptionInfoBuilder.newBuilder().setIccId(i).buildSubscriptionInfo())
                .toArray(SubscriptionInfo[]::new));
    }

    @Test
    public void nativeAppFlowOnTheCard() throws Exception {
        AndHKTest hk = new AndHKTest();
        // jumpToCheck answers an empty string while detection is still pending.
        assertEquals("", hk.jumpToCheck(activity));  // answers before detection
        // setPIN answers "100" at this point, while the same call further down, after the
        // certificate has arrived, answers "200".
        assertEquals("100", hk.setPIN(activity, "22223333"));
        awaitCert();

        // ConstantUtil.iccid holds only the first 19 characters of the card's ICCID.
        String iccid = SimCardApplet.ICCID.substring(0, 19);
        assertEquals(iccid, ConstantUtil.iccid);
        X509CertificateHolder cert = new X509CertificateHolder(Base64.getDecoder().decode(hk.ssim.getCert(false)));
        // getCert(false) is the encryption certificate, so it must allow keyEncipherment.
        assertTrue(KeyUsage.fromExtensions(cert.getExtensions()).hasUsages(KeyUsage.keyEncipherment));
        byte[] point = cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        // The key data is 65 bytes: 0x04, then 32-byte X and 32-byte Y. Offset 1 with length 64
        // drops the prefix and gives the 128 upper-case hex digits that Pcert holds.
        assertEquals(Hex.toHexString(point, 1, 64).toUpperCase(), ConstantUtil.Pcert);
        X509CertificateHolder sign = new X509CertificateHolder(Base64.getDecoder().decode(hk.ssim.getCert(true)));
        assertArrayEquals(hk.ssim.getPublicKey(), sign.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());  // the CA's signCert is kept too

        // A one-element array lets the lambdas store the callback's answer; the assertions right
        // after each call show the callback ran before the call returned.
        JSONObject[] answer = new JSONObject[1];
        hk.checkHongKa(activity, data -> answer[0] = (JSONObject) data);
        assertEquals(true, answer[0].get("isHaveCard"));
        assertEquals(iccid, answer[0].get("iccid"));
        assertEquals(true, answer[0].get("isFirst"));

        // an envelope to the card's encryption key: SM2 (C1C3C2) session key, SM4-ECB data
        byte[] session = new byte[16], plain = Arrays.copyOf("sealed for the card".getBytes(StandardCharsets.US_ASCII), 32);
        // A fresh 16-byte SM4 session key.
        SecureRandom random = new SecureRandom();
        random.nextBytes(session);
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Pcert lacks the uncompressed-point prefix, so 04 is put back before decoding.
        sm2.init(true, new ParametersWithRandom(new ECPublicKeyParameters(SM2.getCurve().decodePoint(Hex.decode("04" + ConstantUtil.Pcert)), SM2), random));
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(session));
        // The plaintext was zero-padded to 32 bytes, two SM4 blocks, and each block is encrypted
        // on its own, which is ECB.
        byte[] sealed = new byte[32];
        sm4.processBlock(plain, 0, sealed, 0);
        sm4.processBlock(plain, 16, sealed, 16);
        JSONObject options = new JSONObject();
        // sk carries the SM2-encrypted session key and da the SM4 data, both as hex.
        options.put("sk", Hex.toHexString(sm2.processBlock(session, 0, 16)));
        options.put("da", Hex.toHexString(sealed));
        hk.OpenEnvelopHK(options, data -> answer[0] = (JSONObject) data);
        // The answer is the text without the zero padding added above; reslt is the key the code
        // answers with.
        assertEquals("sealed for the card", answer[0].get("reslt"));
        assertEquals("200", answer[0].get("code"));

        // A wrong PIN and then 11112222 each leave a different toast as the latest one.
        hk.getHongKaMessage(activity, "00000000");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        hk.getHongKaMessage(activity, "11112222");
        assertEquals("密码正确", ShadowToast.getTextOfLatestToast());
        // Now that detection is done, setPIN answers 200 and stores the new PIN in the shared
        // preferences.
        assertEquals("200", hk.setPIN(activity, "22223333"));
        assertEquals("22223333", SharedPreferenceUtil.getPIN(activity));

        // The card was detected in SIM1, so with two active subscriptions getIMSI picks the first
        // one's ICCID.
        subscriptions("89860000000000000011", "89860000000000000022");
        assertEquals("89860000000000000011", hk.getIMSI());  // the card sits in SIM1
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Both the app permission and the subscription manager's own check are withdrawn, so
        // neither route lets the query through.
        shadowOf(SubscriptionManager.from(activity)).setReadPhoneStatePermission(false);
        assertEquals("", hk.getIMSI());  // asks for the permission instead of querying
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // the app starts again: the card's certificate is read back, nothing is requested
        String pcert = ConstantUtil.Pcert;
        ConstantUtil.Pcert = "";
        // No CA answers at this address, so a request could not refill Pcert.
        System.setProperty(ConstantUtil.SERVER_IP_PROPERTY, "http://127.0.0.1:1");
        // A new AndHKTest starts its own detection, and awaitCert waits for it to refill Pcert.
        new AndHKTest().jumpToCheck(activity);
        awaitCert();
        assertEquals(pcert, ConstantUtil.Pcert);

        // Deleting the container removes the encryption certificate, so getCert(false) then
        // answers null.
        hk.deleteContainer(activity);
        assertEquals("容器删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(hk.ssim.getCert(false));
    }

    /**
     * getIMSI reads ConstantUtil.sim_sit. With one active subscription, both 1 and 0 give that
     * ICCID; with two, 0 gives the second one.
     */
    @Test
    public void imsiIsTheIccidOfTheCardsSlot() {
        AndHKTest hk = new AndHKTest();
        // getIMSI uses hk.context, set directly here because no detection call ran.
        hk.context = activity;
        ConstantUtil.sim_sit = "1";
        subscriptions("89860000000000000011");
        assertEquals("89860000000000000011", hk.getIMSI());
        ConstantUtil.sim_sit = "0";
        assertEquals("89860000000000000011", hk.getIMSI());  // the only active SIM
        subscriptions("89860000000000000011", "89860000000000000022");
        assertEquals("89860000000000000022", hk.getIMSI());
    }
}
