/*
 * Plays the uni-app host for RequestModule under Robolectric. It builds an Activity and hands the
 * module a UniSDKInstance over it. Each non-blank line of the calls file then becomes a reflective
 * call on every public @UniJSMethod method of that name. Calls with three parameters share one
 * progress callback and one result callback, and both print what they get. Afterwards the main
 * looper is pumped until each such call has had a result or a minute has passed.
 */
package com.obronix.plugin.request;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, and no more: runs the JS calls of the file named by -Dcalls, one a line
 * ("method" or "method argument"), on RequestModule, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestModuleExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RequestModule module = new RequestModule();
        module.setUniSDKInstance(new UniSDKInstance(activity));
        // started counts the calls that were given the callbacks, and ended counts result
        // deliveries; only their comparison below decides when the run may stop.
        AtomicInteger started = new AtomicInteger(), ended = new AtomicInteger();
        UniJSCallback progress = new UniJSCallback() {
            public void invoke(Object data) {
                System.out.println("progress " + JSON.toJSONString(data));
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
        UniJSCallback result = new UniJSCallback() {
            public void invoke(Object data) {
                ended.incrementAndGet();
                System.out.println("result " + JSON.toJSONString(data));
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            // The limit of 2 keeps spaces inside the argument, so "startDownload {"url":"a b"}"
            // gives the name and the whole JSON text, while a one-word line gives an array of one.
            String[] call = line.trim().split(" ", 2);
            // Every overload with this name and the annotation runs with the same line; a name
            // that matches nothing is skipped without output.
            for (Method method : RequestModule.class.getMethods()) {
                if (!method.getName().equals(call[0]) || !method.isAnnotationPresent(UniJSMethod.class)) {
                    continue;
                }
                Object[] args = new Object[method.getParameterCount()];
                if (args.length > 0) {
                    // A method with parameters needs an argument on its line, since call[1] is
                    // read here; other slots of args stay null unless filled below.
                    args[0] = method.getParameterTypes()[0] == String.class ? call[1] : JSON.parseObject(call[1]);
                }
                if (args.length == 3) {
                    args[1] = progress;
                    args[2] = result;
                    // Counted before the call, so a result delivered during invoke still balances
                    // the count.
                    started.incrementAndGet();
                }
                System.out.println("> " + line.trim());
                Object returned = method.invoke(module, args);
                if (method.getReturnType() != void.class) {
                    System.out.println(JSON.toJSONString(returned));
                }
            }
        }
        long deadline = System.currentTimeMillis() + 60_000;
        while (ended.get() < started.get() && System.currentTimeMillis() < deadline) {
            // idle runs what has been posted to the main looper, which is where download callbacks
            // are delivered; at the deadline the loop just stops, without failing.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
