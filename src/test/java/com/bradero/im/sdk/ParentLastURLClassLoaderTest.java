/*
 * Checks the child-first lookup of ParentLastURLClassLoader: a class in its own URLs is defined by
 * the loader itself, a class missing from them comes from the parent, and with a null parent JDK
 * classes still load while an unknown name throws ClassNotFoundException.
 */
package com.bradero.im.sdk;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.net.URL;

import org.junit.Test;

public class ParentLastURLClassLoaderTest {

    @Test
    public void ownUrlsComeBeforeTheParent() throws Exception {
        // The location Sex was loaded from, so the new loader can define its own copy of Sex.
        URL classes = Sex.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader parent = getClass().getClassLoader();
        ParentLastURLClassLoader loader = new ParentLastURLClassLoader(new URL[] {classes}, parent);

        Class<?> own = loader.loadClass(Sex.class.getName());
        assertSame(loader, own.getClassLoader());
        assertNotSame(Sex.class, own);

        assertSame(Test.class, loader.loadClass(Test.class.getName()));
    }

    @Test
    public void withoutAParentTheBootstrapLoaderIsAsked() throws Exception {
        ParentLastURLClassLoader loader = new ParentLastURLClassLoader(new URL[0], null);
        assertSame(String.class, loader.loadClass(String.class.getName()));
        try {
            loader.loadClass("com.bradero.im.sdk.NoSuchClass");
            fail("a class that is nowhere is not found");
        } catch (ClassNotFoundException expected) {
        }
    }
}
