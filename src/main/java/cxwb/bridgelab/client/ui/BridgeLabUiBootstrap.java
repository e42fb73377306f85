/*
 * Prepares the OneConfig LWJGL renderer before the BridgeLab UI draws, working entirely by
 * reflection. It reads the manager's INSTANCE field and takes the class loader the manager is, or
 * else the one that loaded its class. It defines the listed org.lwjgl packages in that loader when
 * they are missing, loads and initialises org.lwjgl.Version there, and then asks the manager for
 * its NanoVG and scissor helpers. Success is kept in a static flag so later calls return at once;
 * a failure is logged, reported as false and tried again on the next call.
 */
package cxwb.bridgelab.client.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import org.apache.logging.log4j.Logger;

final class BridgeLabUiBootstrap {
   private static boolean prepared;

   private BridgeLabUiBootstrap() {
   }

   static boolean prepareRenderer(Logger logger) {
      if (prepared) {
         return true;
      }
      try {
         Class<?> lwjglManagerClass = Class.forName("cc.polyfrost.oneconfig.renderer.LwjglManager");
         Object lwjglManager = lwjglManagerClass.getField("INSTANCE").get(null);
         // A missing singleton or loader counts as success but leaves prepared unset, so each
         // later call repeats the lookup.
         if (lwjglManager == null) {
            return true;
         }
         ClassLoader loader = lwjglManager instanceof ClassLoader ? (ClassLoader)lwjglManager : lwjglManager.getClass().getClassLoader();
         if (loader == null) {
            return true;
         }
         // ClassLoader.definePackage, taking a name, six descriptive strings and a seal URL, is
         // protected, hence setAccessible.
         Method definePackage = ClassLoader.class.getDeclaredMethod("definePackage", String.class, String.class, String.class, String.class, String.class, String.class, String.class, URL.class);
         definePackage.setAccessible(true);
         definePackageIfMissing(loader, definePackage, "org.lwjgl");
         definePackageIfMissing(loader, definePackage, "org.lwjgl.system");
         definePackageIfMissing(loader, definePackage, "org.lwjgl.nanovg");
         definePackageIfMissing(loader, definePackage, "org.lwjgl.actually3");
         definePackageIfMissing(loader, definePackage, "org.lwjgl.stb");
         definePackageIfMissing(loader, definePackage, "org.lwjgl.util.tinyfd");
         // Loads and initialises org.lwjgl.Version through that loader before the helpers are
         // requested.
         Class.forName("org.lwjgl.Version", true, loader);
         lwjglManagerClass.getMethod("getNanoVGHelper").invoke(lwjglManager);
         lwjglManagerClass.getMethod("getScissorHelper").invoke(lwjglManager);
         prepared = true;
         return true;
      } catch (Throwable throwable) {
         if (logger != null) {
            logger.error("[BRIDGELAB_UI] Renderer bootstrap failed", throwable);
         }
         return false;
      }
   }

   /**
    * Defines the package with every descriptive field null. A package that is already defined is
    * tolerated, and any other failure propagates to the catch in prepareRenderer.
    */
   private static void definePackageIfMissing(ClassLoader loader, Method definePackage, String packageName) throws IllegalAccessException, InvocationTargetException {
      try {
         definePackage.invoke(loader, packageName, null, null, null, null, null, null, null);
      } catch (InvocationTargetException ex) {
         // An IllegalArgumentException means the package is already defined.
         Throwable cause = ex.getCause();
         if (!(cause instanceof IllegalArgumentException)) {
            throw ex;
         }
      }
   }
}
