/*
 * Sets up emulator pieces and data for tests that use game classes without the headless host.
 * memoryStores and png install proxies into MIDletBridge and DeviceFactory. pack builds pack bytes
 * in the layout ResourceLoader reads, and put writes them onto the test class path. saved keeps
 * each file's first contents so restore can undo every put.
 */
package com.obvilio;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEImmutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** Test data on the test class path; what put() covers of the game's own /res data restore() gives back. */
public final class TestResources
{
    /**
     * Maps each file put() wrote to its contents before the first write, or to null when it did
     * not exist; insertion order is kept.
     */
    private static final Map<File, byte[]> saved = new LinkedHashMap<File, byte[]>();

    private TestResources() {
    }

    /** RecordStore asks MIDletBridge's emulator for its manager: an in-memory one here. */
    public static void memoryStores() {
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        // The proxy answers every MicroEmulator call with the same manager, whatever the method.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(TestResources.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> stores));
    }

    /** Writes data to the test class path and returns its resource path. */
    public static String put(final String name, final byte[] data) throws Exception {
        // The file goes in the directory the test classes were loaded from, so it is found as a
        // class path resource.
        final File file = new File(new File(TestResources.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
        // Only the first put of a file records it, so restore brings back the file as it was
        // before any put.
        if (!saved.containsKey(file)) {
            saved.put(file, file.exists() ? Files.readAllBytes(file.toPath()) : null);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return "/" + name;
    }

    /** Puts back or removes every file put() wrote: call it from @After where put() covers a /res path. */
    public static void restore() throws Exception {
        for (final Map.Entry<File, byte[]> entry : saved.entrySet()) {
            if (entry.getValue() == null) {
                // A file that did not exist before is deleted.
                Files.delete(entry.getKey().toPath());
            }
            else {
                Files.write(entry.getKey().toPath(), entry.getValue());
            }
        }
        saved.clear();
    }

    /** Little-endian ints. */
    public static ByteBuffer le(final int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A pack of the given entries: count (with the end sentinel), offsets, data. */
    public static byte[] pack(final byte[]... entries) {
        int size = 0;
        for (final byte[] entry : entries) {
            size += entry.length;
        }
        // 8 bytes hold the count and the end sentinel, plus 4 bytes per entry offset. For "AB",
        // "CDE", "F" that is 8 + 12 + 6 = 26 bytes, with count 4 and offsets 0, 2, 5, 6.
        final ByteBuffer pack = le(8 + 4 * entries.length + size).putInt(entries.length + 1);
        int offset = 0;
        for (final byte[] entry : entries) {
            pack.putInt(offset);
            offset += entry.length;
        }
        pack.putInt(offset);
        for (final byte[] entry : entries) {
            pack.put(entry);
        }
        return pack.array();
    }

    /**
     * An empty 8x8 PNG. Image.createImage asks the device's display, so a device whose display
     * decodes with ImageIO is set first.
     */
    public static byte[] png() throws Exception {
        // Every call on this display is answered by decoding its first three arguments as data,
        // offset and length with ImageIO.
        final Object display = Proxy.newProxyInstance(TestResources.class.getClassLoader(), new Class[] { DeviceDisplay.class },
                (p, m, a) -> new J2SEImmutableImage(ImageIO.read(new ByteArrayInputStream((byte[]) a[0], (Integer) a[1], (Integer) a[2]))));
        // Every method of the device returns that display.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(TestResources.class.getClassLoader(), new Class[] { Device.class },
                (p, m, a) -> display));
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A fresh TYPE_INT_ARGB image, so all 64 pixels are 0.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        return png.toByteArray();
    }
}
