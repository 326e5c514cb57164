/*
 * Writes audio files to external SD storage through a Storage Access Framework tree URI kept under
 * "extSdUri" in the default shared preferences. moveFileToExtSd commits tag changes onto a cache
 * copy and streams those bytes over the matching document in the tree. checkExtSdAccess checks
 * that a path resolves inside that tree. With waitForUser set, both run the same loop: when no URI
 * is stored or the last attempt failed, they clear extSdLock.dirty, hand the lock to the context's
 * onStateChanged and block on it. They retry after a notify, or give up when dirty has been set.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.CannotWriteException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class ExtSdUtils {

	/**
	 * Shared monitor for both waiting loops; a waiting thread resumes only after notify on this
	 * object, and setting dirty first makes it stop trying.
	 */
	public static final Callback2.State extSdLock = new Callback2.State();

	/**
	 * Walks the path one segment at a time: "/Music/Rock" finds "Music", then recurses with
	 * "/Rock" and finds "Rock". A missing segment yields null, and every later call returns null
	 * from the null-file check.
	 */
	private static DocumentFile findDocumentFile(DocumentFile file, String name) {
		if (file == null || name == null) {
			return null;
		}

		if (name.startsWith("/")) {
			name = name.substring(1);
		}

		if (name.length() == 0) {
			return file;
		}

		int pos = name.indexOf("/");

		if (pos == -1) {
			return file.findFile(name);
		} else {
			return findDocumentFile(file.findFile(name.substring(0, pos)), name.substring(pos));
		}
	}

	/**
	 * Falls back to internal cache when external cache is unavailable.
	 */
	private static File getAppCacheDir(Context context) {
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}

		return cacheDir;
	}

	/**
	 * Streams the source through the content resolver in 8 KB chunks; both streams are closed even
	 * when copying throws.
	 */
	private static void copyToDocumentFile(Context context, File source, DocumentFile dest) throws IOException {
		OutputStream out = null;
		FileInputStream in = null;

		try {
			out = context.getContentResolver().openOutputStream(dest.getUri());

			if (out == null) {
				throw new IOException("Have not opened output stream from document file.");
			}

			in = new FileInputStream(source);

			byte[] buf = new byte[8192];

			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

		} finally {
			ExtSdUtils.closeQuietly(in, out);
		}
	}

	/**
	 * Copies through channels in 32 KB steps; an existing target is truncated by FileOutputStream,
	 * and a transfer of zero bytes ends the loop.
	 */
	private static void copyFile(File source, File target) throws IOException {
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			if (target.exists() || target.createNewFile()) {
				inStream = new FileInputStream(source);
				outStream = new FileOutputStream(target);
				inChannel = inStream.getChannel();
				outChannel = outStream.getChannel();
				long size = inChannel.size();
				long position = 0;
				while (position < size) {
					long count = size - position > 32768 ? 32768 : size - position;
					long transferred = outChannel.transferFrom(inChannel, position, count);
					if (transferred == 0) {
						break;
					}
					position += transferred;
				}
			} else {
				throw new IOException("Target file does not exist and can not be created.");
			}
		} finally {
			ExtSdUtils.closeQuietly(outChannel, outStream, inChannel, inStream);
		}
	}

	/**
	 * Null entries are skipped and close failures are ignored, so every remaining entry is still
	 * closed in the given order.
	 */
	public static void closeQuietly(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			try {
				if (closeable != null) {
					closeable.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	private static boolean copyFileToExtSd(final Context context, final AudioFile audioFile, final String extSdUri, final String root) throws IOException, CannotWriteException {
		final File source = audioFile.getFile();

		File cacheFile = new File(getAppCacheDir(context), source.getName());
		copyFile(source, cacheFile);

		// The tag changes are committed into the cache copy, and audioFile is then pointed back at
		// the original.
		audioFile.setFile(cacheFile);
		audioFile.commit();
		audioFile.setFile(source);

		// The parent directory relative to the storage root, e.g. root "/storage/sd" with parent
		// "/storage/sd/Music" gives "/Music".
		String relative = source.getParent().substring(root.length());

		DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(extSdUri));

		if (doc != null) {
			doc = findDocumentFile(doc, relative);
		}

		if (doc != null) {
			// The document must already exist in the tree; no new file is created, and on false
			// the cache copy is left in place.
			doc = source.exists() ? doc.findFile(source.getName()) : null;
		}

		if (doc != null) {
			copyToDocumentFile(context, cacheFile, doc);
			cacheFile.delete();
			return true;
		}

		return false;
	}

	/**
	 * Move one file to external sdcard if needed.
	 *
	 * @param context      the Android context.
	 * @param audioFile    the audio file to be copied.
	 * @param waitForUser  whether should block current thread waiting for external sdCard user permission.
	 * @return <code>true</code> if successfully moved.
	 */
	public static boolean moveFileToExtSd(final Context context, final AudioFile audioFile, final boolean waitForUser) {
		// Null means nothing was attempted, false means the last attempt failed, and true means
		// success; only true is returned as true.
		Boolean copied = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			String root = AppUtils.getStoragePath(context);
			String path = audioFile.getFile().getPath();

			// Paths outside the storage root, or contexts that are not Callback2, fall through and
			// return false.
			if (!TextUtils.isEmpty(root) && path.startsWith(root) && context instanceof Callback2) {

				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

				if (waitForUser) {

					try {
						// loop until granted or denied by user.

						while (true) {
							String uri = pref.getString("extSdUri", null);
							// Asks the user when no URI is stored yet or the previous copy with
							// the stored URI failed.
							if (uri == null || Boolean.FALSE.equals(copied)) {
								extSdLock.dirty = false;
								synchronized (extSdLock) {
									((Callback2) context).onStateChanged(extSdLock);
									try {
										extSdLock.wait();
									} catch (InterruptedException ig) {
									}
								}

								// Dirty set by the notifier ends the loop with copied unchanged.
								if (extSdLock.dirty) {
									break;
								}

								uri = pref.getString("extSdUri", null);
							}

							copied = false;

							if (uri != null && copyFileToExtSd(context, audioFile, uri, root)) {
								copied = true;
								break;
							}

						}
					} catch (Throwable e) {
						AppLog.logException(e);
					}

				} else {
					String uri = pref.getString("extSdUri", null);

					if (uri != null) {

						try {
							if (copyFileToExtSd(context, audioFile, uri, root)) {
								copied = true;
							}
						} catch (Throwable e) {
							AppLog.logException(e);
						}
					}

				}
			}

		}

		return Boolean.TRUE.equals(copied);
	}

	/**
	 * True only if every segment of the path relative to root, including the file itself, exists
	 * in the tree.
	 */
	private static boolean canAccessExtSd(final Context context, String path, final String uri, String root) throws FileNotFoundException {
		DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(uri));
		if (doc != null) {
			path = path.substring(root.length());
			doc = findDocumentFile(doc, path);
			if (doc != null) {
				return doc.exists();
			}
		}
		return false;
	}

	/**
	 * Checks whether application can access external sdCard.
	 *
	 * @param context     the Android context.
	 * @param path        the file path.
	 * @param waitForUser whether should block current thread waiting for external sdCard user permission.
	 * @return <code>true</code> if permission confirmed.
	 */
	public static boolean checkExtSdAccess(final Context context, final String path, final boolean waitForUser) {
		Boolean accessible = null;
		// This check requires API 23, while moveFileToExtSd runs from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String root = AppUtils.getStoragePath(context);
			if (!TextUtils.isEmpty(root) && path.startsWith(root) && context instanceof Callback2) {
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				if (waitForUser) {

					try {
						// loop until granted or denied by user.
						while (true) {
							String uri = pref.getString("extSdUri", null);
							if (uri == null || Boolean.FALSE.equals(accessible)) {
								extSdLock.dirty = false;
								synchronized (extSdLock) {
									((Callback2) context).onStateChanged(extSdLock);
									try {
										extSdLock.wait();
									} catch (InterruptedException ig) {
									}
								}

								if (extSdLock.dirty) {
									break;
								}

								uri = pref.getString("extSdUri", null);
							}

							accessible = false;
							if (uri != null && canAccessExtSd(context, path, uri, root)) {
								accessible = true;
								break;
							}

						}
					} catch (Throwable e) {
						AppLog.logException(e);
					}

				} else {
					String uri = pref.getString("extSdUri", null);
					if (uri != null) {
						try {
							if (canAccessExtSd(context, path, uri, root)) {
								accessible = true;
							}
						} catch (Throwable e) {
							AppLog.logException(e);
						}
					}
				}
			}
		}
		return Boolean.TRUE.equals(accessible);
	}

	/**
	 * Creates missing parent folders, whose result is ignored, then the file; returns false for
	 * null or when createNewFile reports the file was not created.
	 */
	public static boolean ensureFileExists(File file) throws IOException {
		boolean result;

		if (file == null) {
			return false;
		} else if (file.exists()) {
			return true;
		} else {
			File folder = file.getParentFile();

			if (folder != null) {
				folder.mkdirs();
			}

			result = file.createNewFile();

			return result;
		}
	}
}
