package com.tallarix.keys.core;

import com.tallarix.keys.core.controller.IHardwareIDManager;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.example.ExampleMain;
import com.tallarix.keys.example.FileRFile;
import com.tallarix.keys.example.ServerStandInLicenseDataManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Joins the library as the calling program does (the example's managers, or a LicenseUtils with
 * other hardware IDs), and catches the modal dialogs that a call opens.
 */
public class TestSupport {
	public static final File DESCRIPTORS = new File("example/descriptors.xml");
	public static final long ZYX_LINK = 1050627L;

	public static LicenseUtils exampleUtils(File cacheFile) throws Exception {
		return ExampleMain.createLicenseUtils(DESCRIPTORS, cacheFile);
	}

	/**
	 * The example's managers with the given hardware IDs in place of this machine's.
	 */
	public static LicenseUtils utilsWithHardware(File cacheFile, IHardwareIDManager hardware) throws Exception {
		LicenseUtils utils = exampleUtils(cacheFile);
		utils.setHardwareIDManager(hardware);
		utils.setLicenseDataManager(new ServerStandInLicenseDataManager(hardware, utils.getLicenseDescriptorManager(),
				new FileRFile(cacheFile)));
		return utils;
	}

	/**
	 * A manager of the given interface whose every call fails with an RKException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T failing(Class<T> type, final String message) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			throw new RKException(message);
		});
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, Class<?> declaringClass, String name) throws Exception {
		Field f = declaringClass.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	public static <T> T field(Object owner, String name) throws Exception {
		return field(owner, owner.getClass(), name);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : all(container)) {
			if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))) {
				return (T) c;
			}
		}
		return null;
	}

	public static List<Component> all(Container container) {
		List<Component> found = new ArrayList<Component>();
		for (Component c : container.getComponents()) {
			found.add(c);
			if (c instanceof Container) {
				found.addAll(all((Container) c));
			}
		}
		return found;
	}

	/** A window that a call opened: its title, its texts and its components when it was shown. */
	public static class Caught {
		public String title;
		public String text = "";
		public List<Component> components;

		public <T> T find(Class<T> type) {
			for (Component c : components) {
				if (type.isInstance(c)) {
					return type.cast(c);
				}
			}
			return null;
		}

		public String toString() {
			return title + ": " + text;
		}
	}

	/**
	 * Runs the call on the event thread, as a button would. Each window that it opens is recorded
	 * and then disposed; a file chooser approves the file selected in it instead.
	 */
	public static List<Caught> catchDialogs(Runnable call) throws Exception {
		final Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
		Collections.addAll(seen, Window.getWindows());
		final List<Caught> caught = Collections.synchronizedList(new ArrayList<Caught>());
		final AtomicBoolean done = new AtomicBoolean();
		Thread watcher = new Thread() {
			public void run() {
				while (!done.get()) {
					for (final Window w : Window.getWindows()) {
						if (w.isShowing() && seen.add(w)) {
							SwingUtilities.invokeLater(() -> {
								caught.add(record(w));
								JFileChooser chooser = find(w, JFileChooser.class, null);
								if (chooser != null) {
									chooser.approveSelection();
								} else {
									w.dispose();
								}
							});
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		watcher.start();
		try {
			SwingUtilities.invokeAndWait(call);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		} finally {
			done.set(true);
			watcher.join();
		}
		return caught;
	}

	private static Caught record(Window w) {
		Caught c = new Caught();
		c.components = all(w);
		c.title = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
		StringBuilder sb = new StringBuilder();
		for (Component comp : c.components) {
			String t = comp instanceof JLabel ? ((JLabel) comp).getText()
					: comp instanceof JTextComponent ? ((JTextComponent) comp).getText() : null;
			if (t != null) {
				sb.append(t).append('\n');
			}
		}
		c.text = sb.toString();
		return c;
	}
}
