package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.comutil.ConstantUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {

    @Test
    public void checkHongKaOnPhoneWithNoCard() throws Exception {
        ConstantUtil.isHave = false;
        ConstantUtil.iccid = "";
        TestModule module = new TestModule();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        JSONObject[] answer = new JSONObject[1];
        module.checkHongKa(new JSONObject(), data -> answer[0] = (JSONObject) data);
        assertEquals(false, answer[0].get("isHaveCard"));
        assertEquals("", answer[0].get("iccid"));
        assertEquals(true, answer[0].get("isFirst"));
    }
}
