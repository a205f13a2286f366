/*
 * Registers a dynamic proxy as the UriAction extend interface and feeds links to fresh UriAction
 * instances. The tests then check which interface methods were called, in what order and with what
 * arguments.
 */
package com.talbeza.android.sh_naruto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A link names a screen; UriAction picks the listener and calls the registered extend
 * interface under the method that opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UriActionDispatchTest {

    private final List<String> calls = new ArrayList<>();
    /**
     * This list runs parallel to calls: entry i holds the argument array of the i-th recorded
     * method.
     */
    private final List<Object[]> args = new ArrayList<>();
    private UriAction.UriActionExtendInterface recorder;

    @Before
    public void register() {
        // A Proxy implements every method of the interface without naming them, recording each
        // call.
        recorder = (UriAction.UriActionExtendInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{UriAction.UriActionExtendInterface.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] a) {
                        // Object methods are not recorded: equals answers by identity, and the
                        // rest get 0.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == a[0] : 0;
                        }
                        calls.add(method.getName());
                        args.add(a);
                        return true;
                    }
                });
        // addExtendInterface is static, so pairing it with the removal in unregister keeps one
        // test's recorder out of the next.
        UriAction.addExtendInterface(recorder);
    }

    @After
    public void unregister() {
        UriAction.removeExtendInterface(recorder);
    }

    private UriAction action() {
        return new UriAction(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storeLinksOpenTheScreenTheyName() {
        assertTrue(action().handle("com-access-store://works?id=W123"));
        assertTrue(action().handle("com-access-store://top?taggroup=genre&tag=action&wording=Action"));
        assertTrue(action().handle("com-access-store://top?id=C9"));
        assertEquals("[openWorksScreen, openStoreTag, openStoreContent]", calls.toString());
        // The second call, openStoreTag, gets the whole link followed by the taggroup, tag and
        // wording values: genre, action, Action.
        assertArrayEquals(new Object[]{"com-access-store://top?taggroup=genre&tag=action&wording=Action", "genre", "action", "Action"}, args.get(1));
        // openStoreContent takes the id from top?id=C9 as its second argument.
        assertEquals("C9", args.get(2)[1]);
    }

    @Test
    public void redirectOnTheAppSchemeUnwrapsTheInnerLink() {
        assertTrue(action().handle("com-example-app01://open?uri=com-access-news%3A%2F%2Flist"));
        assertEquals("[openNews]", calls.toString());
    }

    @Test
    public void telLinksGoToOpenDialNotTheMailer() {
        action().handle("tel:0123");
        assertEquals("[openDial]", calls.toString());
    }

    @Test
    public void unknownSchemesAreNotHandled() {
        // Neither the check nor the dispatch accepts the ftp scheme, and no interface method is
        // reached.
        assertFalse(action().canHandle("ftp://example.com/x"));
        assertFalse(action().handle("ftp://example.com/x"));
        assertTrue(calls.isEmpty());
    }
}
