package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSecureElementService;

import simstub.SimCardApplet;

/**
 * The uni-app host's part, and no more: opens an activity as the page, grants the permissions the
 * page would ask for, plugs the SIM stand-in into the phone's OMAPI, creates each named module once
 * with its instance, calls each method named in -Dcalls in order ("Module.method arg; ..."; arg is a
 * JSON object, or text for a String parameter), prints what each answers, forwards activity
 * results to the modules and runs the main looper between calls (-Dwait ms, bounded).
 * Not part of the normal test run: started by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    private static final String[] MODULES = {"io.dcloud.uniplugin.TestModule",
            "com.syvavel.reader.ReaderModule", "com.syvavel.baidumtj.BaiduMTJMoudle"};
    private final Map<String, UniModule> modules = new LinkedHashMap<>();

    /** The page: hands activity results on to every module, as the host does. */
    public static class PageActivity extends Activity {
        UniHostExample host;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            for (UniModule module : host.modules.values()) {
                module.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Test
    public void run() throws Exception {
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        page.host = this;
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET);
        ShadowSecureElementService.addMockApplet(new SimCardApplet());
        new java.io.File("/storage/emulated/0/Pictures").mkdirs();
        long wait = Long.getLong("wait", 4000);
        for (String call : System.getProperty("calls", "").split(";")) {
            call = call.trim();
            if (call.isEmpty()) continue;
            int dot = call.indexOf('.'), space = call.indexOf(' ');
            String moduleName = call.substring(0, dot);
            String methodName = call.substring(dot + 1, space < 0 ? call.length() : space);
            String arg = space < 0 ? "" : call.substring(space + 1).trim();
            UniModule module = module(moduleName, page);
            invoke(module, moduleName + "." + methodName, methodName, arg);
            runLooper(page, wait);
        }
    }

    private UniModule module(String name, Activity page) throws Exception {
        UniModule module = modules.get(name);
        if (module == null) {
            for (String cls : MODULES) {
                if (cls.endsWith("." + name)) {
                    module = (UniModule) Class.forName(cls).getConstructor().newInstance();
                }
            }
            if (module == null) throw new IllegalArgumentException("no module " + name);
            module.mUniSDKInstance = new UniModule.UniSDKInstance(page);
            modules.put(name, module);
        }
        return module;
    }

    private static void invoke(UniModule module, String label, String methodName, String arg) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(methodName) || !m.isAnnotationPresent(UniJSMethod.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == JSONObject.class) args[i] = arg.isEmpty() ? new JSONObject() : JSON.parseObject(arg);
                else if (types[i] == String.class) args[i] = arg.startsWith("\"") ? JSON.parse(arg) : arg;
                else if (types[i] == UniJSCallback.class) args[i] = (UniJSCallback) data -> System.out.println(label + " -> " + JSON.toJSONString(data));
            }
            System.out.println(label + " " + arg);
            m.invoke(module, args);
            return;
        }
        throw new IllegalArgumentException("no @UniJSMethod " + label);
    }

    /** Runs the main looper for up to ms milliseconds, starting any activity the modules launched. */
    private final Map<Activity, Intent> launched = new LinkedHashMap<>();

    private void runLooper(Activity page, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(page).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                System.out.println("started " + started.getComponent().getClassName());
                Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                launched.put(Robolectric.buildActivity(cls, started).setup().get(), started);
            }
            for (Map.Entry<Activity, Intent> e : launched.entrySet()) {
                if (e.getKey().isFinishing()) {
                    launched.remove(e.getKey());
                    shadowOf(page).receiveResult(e.getValue(), shadowOf(e.getKey()).getResultCode(), shadowOf(e.getKey()).getResultIntent());
                    break;
                }
            }
            Thread.sleep(20);
        }
    }
}
