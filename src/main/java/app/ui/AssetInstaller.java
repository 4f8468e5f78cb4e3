package app.ui;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs the app's assets into its folders. It records the installed version and ABI, so that
 * the next start is not a first install.
 */
public class AssetInstaller {

	public final Context context;
	
	/**
	 * Folder {@link #extractFile(String)} writes into; the external files dir unless set
	 */
	public String targetDir;
	
	/**
	 * An installed file replaces an existing one
	 */
	public boolean overwriteExisting = true;
	
	/**
	 * An existing file is renamed aside (name.old.ext) before the new one is installed
	 */
	public boolean renameExisting;
	
	/**
	 * The installed files were made for another ABI
	 */
	public boolean abiChanged;
	
	private final String versionName;
	
	private final String installedVersion;
	
	private final File record;
	
	/**
	 * Constructor: reads the install record.
	 */
	public AssetInstaller(final Context context, final String versionName) throws IOException {
		this.context = context;
		this.versionName = versionName;
		this.targetDir = context.getExternalFilesDir(null).getAbsolutePath();
		this.record = new File(context.getFilesDir(), "install.dat");
		
		final Properties installed = new Properties();
		
		if (record.exists()) {
			try (InputStream in = new FileInputStream(record)) {
				installed.load(in);
			}
		}
		
		installedVersion = installed.getProperty("version");
		
		final String abi = installed.getProperty("abi");
		
		abiChanged = abi != null && !abi.equals(Build.CPU_ABI);
	}
	
	public boolean isFirstInstall() {
		return installedVersion == null;
	}
	
	public boolean needsUpdate() {
		return !versionName.equals(installedVersion);
	}
	
	/**
	 * Unpacks a .zip asset into {@link #targetDir}; another asset is copied there.
	 */
	public void extractFile(final String name) throws IOException {
		if (!name.endsWith(".zip")) {
			copy(name, new File(targetDir, name));
			return;
		}
		
		try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(name))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				final File f = new File(targetDir, entry.getName());
				
				if (entry.isDirectory())
					f.mkdirs();
				else
					write(zip, f);
			}
		}
	}
	
	/**
	 * Copies assets (files or folders) into the external files dir and records the install; a failed
	 * copy drops the record, so that the next start installs again.
	 */
	public void installFiles(final String[] names) throws IOException {
		final File dir = context.getExternalFilesDir(null);
		
		for (String name : names) {
			final File f = new File(dir, name);
			
			if (f.exists() && renameExisting) {
				final int dot = name.lastIndexOf('.');
				
				f.renameTo(new File(dir, dot < 0 ? name + ".old" : name.substring(0, dot) + ".old" + name.substring(dot)));
			}
			
			try {
				copy(name, f);
			}
			catch (IOException e) {
				record.delete();
				throw e;
			}
		}
		
		final Properties installed = new Properties();
		
		installed.setProperty("version", versionName);
		installed.setProperty("abi", Build.CPU_ABI);
		
		try (OutputStream out = new FileOutputStream(record)) {
			installed.store(out, null);
		}
	}
	
	/**
	 * Copies an asset file, or a folder with its content; an existing file stays unless
	 * {@link #overwriteExisting}.
	 */
	private void copy(final String asset, final File f) throws IOException {
		final String[] children = context.getAssets().list(asset);
		
		if (children != null && children.length > 0) {
			f.mkdirs();
			
			for (String child : children)
				copy(asset + "/" + child, new File(f, child));
		}
		else if (!f.exists() || overwriteExisting) {
			try (InputStream in = context.getAssets().open(asset)) {
				write(in, f);
			}
		}
	}
	
	private static void write(final InputStream in, final File f) throws IOException {
		f.getParentFile().mkdirs();
		
		try (OutputStream out = new FileOutputStream(f)) {
			final byte[] buf = new byte[8192];
			
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
		}
	}
}
