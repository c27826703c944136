/*
 * Keeps an on-device cache of ad records, their video media and two image resources in one
 * directory that init picks and stores in cacheDir. getCacheRoot, getResourceFolder and
 * getFileName dereference cacheDir without a check, so init must run first. Ad records are
 * serialized with Java object streams, encrypted and written under three-part names (placement or
 * media id, a numeric time, a type part). Lookups list the directory, split names into those parts
 * and sort candidates by the middle number. Resource URL hashes are kept in shared preferences,
 * and unzipToPath extracts resource archives.
 */
package com.apptracker.android.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.apptracker.android.util.AppLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi") 
public class AppModuleCache 
{

	/**
	 * Compared with the third part of a split cache file name to recognise video files;
	 * deleteInvalidVideos and isVideoDownloaded both match on it.
	 */
	public static final String FILE_TYPE_VIDEO = "";
	/**
	 * Marks encrypted ad records: isAdFile checks it as a name suffix, while
	 * getAvailableAdFromCache compares it with the third split part.
	 */
	public static final String FILE_TYPE_AD = "";
	public static String ZIP_NAME = "";
	/**
	 * LOAD_IMAGE and CLOSE_IMAGE are appended to the cache path by isResourceAvailable, and both
	 * files must exist for resources to count as present.
	 */
	public static String LOAD_IMAGE = "";
	public static String CLOSE_IMAGE = "";

	private static final String unusedStringM = "";
	private static final String unusedStringK = "";
	private static final String unusedStringF = "";
	private static final String unusedStringE = "";
	private static final String unusedStringA = "";

	/**
	 * Root of the whole cache; null until init runs. isResourceAvailable, deleteInvalidVideos and
	 * getAvailableAdFromCache return early on null.
	 */
	private static File cacheDir = null;
	/**
	 * Prefers external cache storage, but uses the internal cache when there is no external
	 * directory or the checked permission is not granted.
	 */
	public static void init(Context applicationContext) {
		cacheDir = applicationContext.getExternalCacheDir();

		// fall back to the internal cache directory
		if (cacheDir == null || 
				applicationContext.checkCallingOrSelfPermission(com.apptracker.android.util.AppEncryption.d("")) != 
				PackageManager.PERMISSION_GRANTED) {
			cacheDir = applicationContext.getCacheDir();
		}

		// The final directory is derived from the chosen base and created before it replaces
		// cacheDir, so later calls see a directory that was already set up.
		File realDir = new File(cacheDir + "");
		createCacheFolders(realDir);
		cacheDir = realDir;
	}

	/**
	 * mkdir creates only the last path level. When it succeeds on API 9 or later,
	 * setExecutable(true, false) grants execute permission to every user, not just the owner. A
	 * second derived path is then made with mkdirs, which also builds missing parents. Failures
	 * are not reported; callers test existence afterwards.
	 */
	public static void createCacheFolders(File appCacheDir)
	{
		if (!appCacheDir.exists()) {
			appCacheDir.mkdir();
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
				if (appCacheDir.exists())
					appCacheDir.setExecutable(true, false);
			}
		}
		if (appCacheDir.exists()) {
			File f= new File(appCacheDir.getAbsolutePath() + "");
			if (!f.exists()) {
				f.mkdirs();
			}
		}
	} 

	/**
	 * Recreates the folders, then needs both image files to exist and the close image to be
	 * non-empty; the load image is checked only for existence. Returns false before init.
	 */
	public static boolean isResourceAvailable() {
		if (cacheDir != null) {
			File realDir = cacheDir;
			AppModuleCache.createCacheFolders(realDir);
			File closeFile = new File(realDir.getAbsolutePath() + "" + com.apptracker.android.BuildConfig.decodeString("") + CLOSE_IMAGE);
			File loadFile = new File(realDir.getAbsolutePath() + "" + com.apptracker.android.util.AppEncryption.d("") + LOAD_IMAGE);

			if ((!closeFile.exists()) || (!loadFile.exists()) || closeFile.length() <= 0) {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Unlike isResourceAvailable, this has no null check and throws NullPointerException if init
	 * has not run.
	 */
	public static String getResourceFolder() {
		return cacheDir.getAbsolutePath() + "";
	}

	/**
	 * A null or empty URL never counts as updated. With nothing stored, getResourceUrlHash returns
	 * its default, so a first-seen URL counts as updated as long as its SHA-1 differs from that
	 * default.
	 */
	public static boolean isResourceUrlUpdated(Context applicationContext, String resourceUrl) {
		if (resourceUrl == null || "".equals(resourceUrl)) {
			return false;
		}
		String lastUrlSHA1 = getResourceUrlHash(applicationContext);
		String newUrlSHA1 = com.apptracker.android.util.AppEncryption.sha1(resourceUrl.getBytes());
		return !newUrlSHA1.equals(lastUrlSHA1);
	}

	/**
	 * commit writes synchronously, so a following isResourceUrlUpdated call with the same URL
	 * returns false. Null or empty URLs leave the stored hash untouched.
	 */
	public static void updateResourceHash(Context applicationContext, String resourceUrl) {
		if (resourceUrl == null || "".equals(resourceUrl)) {
			return;
		}
		SharedPreferences resUrlHashSP = applicationContext.getSharedPreferences(com.apptracker.android.BuildConfig.decodeString(""), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = resUrlHashSP.edit();
		String resUrlHash = com.apptracker.android.util.AppEncryption.sha1(resourceUrl.getBytes());
		editor.putString(com.apptracker.android.util.AppEncryption.d(""), resUrlHash);
		editor.commit();
	}

	public static String getResourceUrlHash(Context applicationContext) {
		SharedPreferences resUrlHashSP = applicationContext.getSharedPreferences(com.apptracker.android.BuildConfig.decodeString(""), Context.MODE_PRIVATE);
		return resUrlHashSP.getString(com.apptracker.android.util.AppEncryption.d(""), "");
	}

	/**
	 * Video names carry an availability deadline in their middle part (see getFileName). Deadlines
	 * already past go on the delete list. The rest are sorted earliest first, and all but the last
	 * MAX_CACHED_VIDEO entries are added as well. For example, five valid videos with a limit of
	 * three add indices 0 and 1.
	 */
	public static void deleteInvalidVideos() {
		if(cacheDir == null) {
			return;
		}

		String cacheRoot = getCacheRoot();
		File cr = new File(cacheRoot);
		String[] fileList = cr.list();
		if(fileList == null || fileList.length == 0) {
			return;
		}

		List<FileExtInfo> sortedVideoList = new ArrayList<FileExtInfo>();
		List<String> invalidVideoList = new ArrayList<String>();
		for(String item : fileList) {
			String[] parts = item.split("");
			if (parts!=null && parts.length==3 && parts[2].equals(FILE_TYPE_VIDEO)) {
				// An unparseable middle part becomes 0, which is always earlier than the current
				// time, so such files are deleted.
				Long timeStamp = parseWithDefault(parts[1], 0);
				if(timeStamp < System.currentTimeMillis()) {
					invalidVideoList.add(item);
				} else {
					sortedVideoList.add(new FileExtInfo(item, timeStamp, FILE_TYPE_VIDEO));
				}
			}
		}
		Collections.sort(sortedVideoList, byTimestamp);
		// When the list size is at or below the limit, the bound is zero or negative and the loop
		// adds nothing.
		for(int indx = 0; indx < sortedVideoList.size()- com.apptracker.android.util.AppConstants.MAX_CACHED_VIDEO; indx++) {
			invalidVideoList.add(sortedVideoList.get(indx).filename);
		}

		// Files that are already gone are skipped, and the result of delete is not checked.
		for(int i=0; i<invalidVideoList.size(); i++) {
			File f = new File(cr, invalidVideoList.get(i));
			if(f.exists()){
				AppLog.d("", com.apptracker.android.BuildConfig.decodeString("")+f.getName()+com.apptracker.android.util.AppEncryption.d(""));
				f.delete();
			}
		}
	}

	/**
	 * Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
	 * both return def; for example "12x" gives def.
	 */
	public static long parseWithDefault(String val, long def) {
		try{
			return Long.parseLong(val);
		} catch(NumberFormatException e) {
			return def;
		}
	}

	public static String getCacheRoot() {
		return cacheDir.getAbsolutePath();
	}

	/**
	 * Builds a three-part name in the cache root. In the first shape, the middle part is the ad's
	 * own timestamp. In the second, it is a deadline of now plus getMediaExpiry seconds in
	 * milliseconds: an expiry of 3600 at now=1,000,000 gives 4,600,000. deleteInvalidVideos later
	 * compares that deadline with the clock.
	 */
	public static File getFileName(String placementName, AppAd ad, String fileType) {
		StringBuffer res = new StringBuffer();
		if("".equals(fileType)) {
			res.append(placementName);
			res.append("");
			res.append(ad.getTimeStamp() + "");
			res.append("");
			res.append(fileType);
		} else if("".equals(fileType)) {
			long availableTime = System.currentTimeMillis() + ad.getMediaExpiry() * 1000L;
			res.append(ad.getMediaId());
			res.append("");
			res.append(availableTime + "");
			res.append("");
			res.append(fileType);
		}
		String folder = AppModuleCache.getCacheRoot();
		return new File(folder, res.toString());
	}

	/**
	 * Sorts ascending, so the smallest middle number comes first. Lookup relies on this to try the
	 * oldest candidate first, and trimming relies on it to drop the earliest deadlines.
	 */
	static Comparator<FileExtInfo> byTimestamp = new Comparator<FileExtInfo>() {
		@Override
		public int compare(FileExtInfo f1, FileExtInfo f2) {
			return f1.timestamp.compareTo(f2.timestamp);
		}
	};

	/**
	 * Pairs a cache file name with the numeric middle part of that name. The timestamp is boxed
	 * from a primitive long, so it is never null when byTimestamp unboxes it.
	 */
	public static class FileExtInfo {

		public String filename;
		public Long timestamp;
		public String filetype;
		public FileExtInfo(String filename, long timestamp, String filetype) {
			this.filename = filename;
			this.timestamp = timestamp;
			this.filetype = filetype;
		}
	}

	/**
	 * Candidates are ad records whose first name part equals the placement, tried in ascending
	 * order. Records that fail to load, come from another SDK version, are older than
	 * getCacheExpiry seconds, or are video ads with missing media are deleted, and the scan goes
	 * on. The first usable ad gets its timestamp from the file name and cache set to 0. Null means
	 * no usable ad, including before init.
	 */
	public static AppAd getAvailableAdFromCache(String placementName) {
		if (cacheDir == null) return null;

		String cacheRoot = getCacheRoot();
		File cr = new File(cacheRoot);
		String[] fileList = cr.list();
		if(fileList == null || fileList.length == 0) {
			return null;
		}
		List<FileExtInfo> candidateList = new ArrayList<FileExtInfo>();
		for(String item : fileList) {
			String[] parts = item.split("");
			if (parts!=null && parts.length==3 && parts[2].equals(FILE_TYPE_AD) && parts[0].equals(placementName)) {
				FileExtInfo candidate = new FileExtInfo(item, parseWithDefault(String.valueOf(parts[1]), 0), FILE_TYPE_AD);
				candidateList.add(candidate);
			}
		}
		if(candidateList.size()==0) return null;
		Collections.sort(candidateList, byTimestamp);

		long cur = System.currentTimeMillis();
		for(FileExtInfo item : candidateList) {
			File f = new File(cr, item.filename);
			if(f.isFile() && isAdFile(f)) {//ad file
				// Age in whole seconds since the file was last written; for example, a file
				// written 90 s ago with a cache expiry of 60 is deleted.
				long diff = (cur-f.lastModified())/1000;
				AppAd readAd = loadAd(f);
				if(readAd == null) {//corrupted ad file
					f.delete();
				} else if(!com.apptracker.android.util.AppConstants.getSdkVersion().equals(readAd.getSdkVersion())){
					//ad file from another sdk version, delete it
					AppLog.d("", com.apptracker.android.util.AppEncryption.d("")+item.filename);
					f.delete();
				} else if(diff > readAd.getCacheExpiry()){//ad expired
					f.delete();
				} else {//ad not expired
					if (readAd.isVideo()){//video ad
						// isVideoDownloaded may fill in the media local path, and the returned ad
						// keeps it.
						if(isVideoDownloaded(readAd)) {
							readAd.setTimeStamp(item.timestamp);
							readAd.setCache(0);
							return readAd;
						} else {//video not downloaded
							f.delete();
						}
					} else {
						readAd.setTimeStamp(item.timestamp);
						readAd.setCache(0);
						return readAd;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Checks only the suffix, a looser test than the split-part match the caller has already
	 * applied.
	 */
	static boolean isAdFile(File f) {
		String fname = f.getName();
		if(fname.endsWith(FILE_TYPE_AD)) {
			return true;
		}

		return false;
	}

	/**
	 * With a stored local path, the file must exist and its name must start with the media id; no
	 * search is done if it is missing. Without a stored path, the cache root is searched for a
	 * video whose first part is the media id. The first match in the listing, which File.list does
	 * not order, is written into the ad as its local path.
	 */
	public static boolean isVideoDownloaded(AppAd readAd) {
		if(readAd.getMediaLocalPath() != null) {
			File videoFile = new File(readAd.getMediaLocalPath());
			if(videoFile.exists() && videoFile.getName().indexOf(readAd.getMediaId()+"") == 0) {
				return true;
			}
		} else {
			final AppAd ad = readAd;
			String cacheRoot = getCacheRoot();
			File cr = new File(cacheRoot);
			String[] fileList = cr.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					String[] parts = filename.split("");
					if (parts!=null && parts.length==3 && parts[2].equals(FILE_TYPE_VIDEO) && parts[0]!=null && parts[0].equals(ad.getMediaId())){
						return true; 
					}
					return false;
				}
			});
			if(fileList != null && fileList.length >  0) {
				ad.setMediaLocalPath(cacheRoot + File.separatorChar + fileList[0]);
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads the whole file, decrypts it and deserializes one AppAd. A decryption exception or a
	 * failed deserialization deletes the file. A missing file, a read failure or a null decryption
	 * result only returns null, and getAvailableAdFromCache then deletes the file itself.
	 */
	static AppAd loadAd(File fileRef)
	{
		// The buffer is sized from the file length, and readFully throws EOFException if the file
		// has shrunk before it is read.
		byte[] fileData = new byte[(int)fileRef.length()];
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(fileRef));
		} catch (FileNotFoundException e) {
			AppLog.e("", com.apptracker.android.BuildConfig.decodeString("")+e);
			return null;
		}
		try {
			dis.readFully(fileData);
			dis.close();
		} catch (IOException e) {
			AppLog.e("", com.apptracker.android.util.AppEncryption.d("")+e);
			try {
				dis.close();
			} catch (IOException e2) {
			}
			return null;
		}

		byte[] decryptedData;
		try {
			decryptedData = decryptDataWithKey(fileData);
		} catch (Exception e) {
			AppLog.e("", com.apptracker.android.BuildConfig.decodeString("")+e);
			deleteAdFile(fileRef);
			return null;
		}
		if (decryptedData==null) {
			AppLog.e("",com.apptracker.android.util.AppEncryption.d(""));
			return null;
		}

		AppAd readAd = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(decryptedData);
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(bais);
			readAd = (AppAd) ois.readObject();
		} catch (ClassNotFoundException e) {
			AppLog.e("", com.apptracker.android.util.AppEncryption.d("")+e);
			deleteAdFile(fileRef);
			readAd = null;
		} catch (IOException e) {
			AppLog.e("", com.apptracker.android.util.AppEncryption.d("")+e);
			deleteAdFile(fileRef);
			readAd = null;
		} finally {
			if (ois != null)
				try {
					ois.close(); 
				} catch (IOException e) {
					AppLog.e("", com.apptracker.android.BuildConfig.decodeString("")+e);
				}
		}
		return readAd;
	}

	/**
	 * Uses the same fixed key and IV arguments as decryptDataWithKey. The two pairs must stay
	 * identical, or saved ads stop decrypting and getAvailableAdFromCache deletes them.
	 */
	public static byte[] encryptDataWithKey(byte[] rawBuf){
		return encryptData(rawBuf, "".getBytes(), "".getBytes());
	}


	public static byte[] decryptDataWithKey(byte[] encodedBuf){
		return decryptData(encodedBuf, "".getBytes(), "".getBytes());
	}


	/**
	 * The transformation and key algorithm names are obtained at runtime. The IV is copied into a
	 * 16-byte buffer, cut off if longer and zero-padded if shorter, so a 10-byte IV gets six
	 * trailing zeros. Any failure is logged and returns null instead of throwing.
	 */
	@SuppressLint("TrulyRandom")
	public static byte[] encryptData(byte[] rawBuf, byte[] encKey, byte[] iv)
	{
		byte[] encodedData = null;
		try
		{
			Cipher c = Cipher.getInstance(com.apptracker.android.util.AppEncryption.d(""));
			SecretKeySpec k = new SecretKeySpec(encKey, com.apptracker.android.BuildConfig.decodeString(""));
			byte[] encodedIv = new byte[16];
			int ivLength = iv.length>encodedIv.length?encodedIv.length:iv.length;
			System.arraycopy(iv, 0, encodedIv, 0, ivLength);
			c.init(Cipher.ENCRYPT_MODE,k, new IvParameterSpec(encodedIv));

			encodedData = c.doFinal(rawBuf);
		}
		catch (Exception e)
		{
			AppLog.e("",com.apptracker.android.util.AppEncryption.d("")+e);
			encodedData = null;
		}
		return encodedData;
	}



	/**
	 * Mirrors encryptData with the same 16-byte IV sizing. Any cipher failure returns null, and
	 * loadAd treats that result as an unreadable record.
	 */
	public static byte[] decryptData(byte[] encodedBuf, byte[] encKey, byte[] iv)
	{
		byte[] rawBuf = null;

		try
		{
			Cipher c = Cipher.getInstance(com.apptracker.android.BuildConfig.decodeString(""));
			SecretKeySpec k = new SecretKeySpec(encKey, com.apptracker.android.util.AppEncryption.d(""));
			byte[] encodedIv = new byte[16];
			int ivLength = iv.length>encodedIv.length?encodedIv.length:iv.length;
			System.arraycopy(iv, 0, encodedIv, 0, ivLength);
			c.init(Cipher.DECRYPT_MODE,k , new IvParameterSpec(encodedIv));
			rawBuf = c.doFinal(encodedBuf);
		}
		catch (Exception e)
		{
			AppLog.e("",com.apptracker.android.BuildConfig.decodeString("")+e);
			rawBuf = null;
		}
		return rawBuf;
	}


	/**
	 * Serializes into memory first, so nothing is written unless serialization and encryption both
	 * succeed. A failed write deletes the partly written file. The output is encrypted, so loadAd
	 * can read it but readAd cannot.
	 */
	static boolean saveEncryptedAd(File fileRef, AppAd ad)
	{		
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream oos=new ObjectOutputStream(baos);
			oos.writeObject(ad);
			oos.close();
		}
		catch (Exception e)
		{
			AppLog.e("",com.apptracker.android.BuildConfig.decodeString("")+e);
			return false;
		}

		byte[] encodedData;
		try {
			encodedData = encryptDataWithKey(baos.toByteArray());
		} catch (Exception e) {
			AppLog.e("",com.apptracker.android.util.AppEncryption.d("")+e);
			return false;
		}
		if (encodedData==null) {
			AppLog.e("",com.apptracker.android.BuildConfig.decodeString(""));
			return false;
		}

		try { 
			FileOutputStream fos = new FileOutputStream(fileRef);
			fos.write(encodedData);
			fos.close();
		} catch (Exception e) {
			AppLog.e("",com.apptracker.android.util.AppEncryption.d("")+e);
			deleteAdFile(fileRef);
			return false;
		}

		return true;
	}

	/**
	 * Splits the whole given string, not just the file name. Returns the middle part as a long, or
	 * logs and returns 0 when there are not exactly three parts or the part is not numeric.
	 */
	public static long getTimeStampFromAdFilename(String filepath) {
		String[] parts = filepath.split("");
		long timeStamp;
		if (parts!=null && parts.length==3) {
			String tmpTimeStampe = parts[1];
			try{
				timeStamp = Long.parseLong(tmpTimeStampe);
			} catch(Exception e) {
				timeStamp = 0;
				AppLog.e("",com.apptracker.android.BuildConfig.decodeString("")+e);
			}
		} else {
			timeStamp = 0;
			AppLog.e("",com.apptracker.android.util.AppEncryption.d(""));
		}
		return timeStamp;
	}

	/**
	 * Writes a plain, unencrypted serialization that readAd can read back; any exception returns
	 * false.
	 */
	boolean writeAd(File fileRef, AppAd ad)
	{		
		try { 
			FileOutputStream fos = new FileOutputStream(fileRef);
			ObjectOutputStream oos=null;
			oos=new ObjectOutputStream(fos);
			oos.writeObject(ad);
			oos.close();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Reads an unencrypted AppAd, and every failure returns null. In finally, only one stream is
	 * closed, because closing ois also closes the fis it wraps.
	 */
	AppAd readAd(File fileRef)
	{
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileRef);
		} catch (FileNotFoundException e) {
			return null;
		}
		AppAd readAd = null;

		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(fis);
			readAd = (AppAd) ois.readObject();
		} catch (StreamCorruptedException e) {
			readAd = null;
		} catch (OptionalDataException e) {
			readAd = null;
		} catch (ClassNotFoundException e) {
			readAd = null;
		} catch (IOException e) {
			readAd = null;
		} finally {
			if (ois != null)
				try {
					ois.close(); 
				} catch (IOException e) {
					// closing failure does not affect the result
				}
			else
				try {
					fis.close();
				} catch (IOException e) {
					// closing failure does not affect the result
				}
		}		
		return readAd;
	}

	/**
	 * Deletes only direct children, and File.delete does not recurse, so subdirectories go only if
	 * already empty. Returns true whatever the delete results are.
	 */
	public boolean deleteAllCacheFiles() {
		String cacheRoot = getCacheRoot();
		File cr = new File(cacheRoot);
		File[] fileList = cr.listFiles();
		for(File item : fileList) {//delete all
			item.delete();
		}

		return true;
	}

	/**
	 * Rebuilds a companion video name from the ad file's first two name parts and deletes both
	 * files if present. When the name does not split into three parts, it returns false without
	 * deleting anything.
	 */
	public boolean deleteFilesByAdFile(File adFile)
	{
		String fname = adFile.getName();
		String[] parts = fname.split("");
		if (parts!=null && parts.length==3) {
			String adId = parts[0];
			String timeStamp = parts[1];
			StringBuffer sBuf = new StringBuffer(adId);
			sBuf.append("");
			sBuf.append(timeStamp);
			sBuf.append("");
			String videoFName = sBuf.toString();
			File videoFile = new File(adFile.getParentFile(), videoFName+"");

			if(adFile.exists()) {
				adFile.delete();
			}

			if(videoFile.exists()) {
				videoFile.delete();
			}

			return true;
		} else {
			return false;
		}
	}


	/**
	 * Returns the result of File.delete, which is false when the file is absent or cannot be
	 * removed.
	 */
	public static boolean deleteAdFile(File adFile)
	{
		return adFile.delete();
	}

	/**
	 * Empties dir depth-first, so each subdirectory is empty before its own delete, and keeps dir
	 * itself. A failed delete makes the result false but the walk continues. A null listing
	 * returns true.
	 */
	public static boolean deleteContents(File dir)
	{
		boolean success = true;
		File[] files = dir.listFiles();
		if (files != null) for (File file : files)
		{
			if (file.isDirectory())
				success &= deleteContents(file);
			if (!file.delete())
			{
				AppLog.d("",com.apptracker.android.BuildConfig.decodeString("")+file);
				success = false;
			}
		}
		return success;
	}


	/**
	 * Expects the archive inside target and extracts it into that same folder.
	 */
	public static boolean unpackZip(String target, String zipFileName)
	{
		return unzipToPath(target + File.separator + zipFileName, target);
	}

	/**
	 * Joins directory and file name with the platform separator before delegating.
	 */
	public static boolean unzipToPath(String zipDir, String zipFileName, String targetFolderPath)
	{
		return unzipToPath(zipDir + File.separator + zipFileName, targetFolderPath);
	}


	/**
	 * unzip file to target path
	 * */
	public static boolean unzipToPath(String localZipFile, String targetFolderPath){
		AppLog.d("",com.apptracker.android.BuildConfig.decodeString("") + localZipFile + com.apptracker.android.util.AppEncryption.d("") + targetFolderPath);
		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(localZipFile);
		} catch (FileNotFoundException e1) {
			AppLog.printStackTrace("", e1);
			return false;
		}
		ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
		ZipEntry zipEntry = null;
		int size;
		byte[] buffer = new byte[8192];
		try {
			// Canonical target path plus a trailing separator, so a sibling folder such as target2
			// cannot pass the prefix test meant for target.
			String targetRoot = new File(targetFolderPath).getCanonicalPath() + File.separator;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				File f = new File(targetFolderPath, zipEntry.getName());
				// skip entries that would be written outside the target folder
				if (!f.getCanonicalPath().startsWith(targetRoot)) {
					zipInputStream.closeEntry();
					continue;
				}
				// Directory entries are created themselves, while file entries need their parent,
				// which is absent when the archive has no explicit directory entries. If that
				// directory cannot be made, extraction stops with false and files already written
				// stay in place.
				File dir = zipEntry.isDirectory() ? f : f.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs()) {
					zipInputStream.close();
					return false;
				}
				if (zipEntry.isDirectory()) {
					continue;
				}				
				// Overwrites existing files. The inner finally closes the output even when a read
				// or write throws, and the outer catch then returns false.
				FileOutputStream fout = new FileOutputStream(f);

				try {
					while ((size = zipInputStream.read(buffer)) != -1) {					
						fout.write(buffer, 0, size);
					}
				} finally {
					fout.close();
				}
				zipInputStream.closeEntry();
			}
			// Reached only after every entry has been handled; this is the only path that closes
			// the zip stream and returns true.
			zipInputStream.close();
			return true;
		} catch (IOException e) {
			AppLog.printStackTrace("", e);
			return false;
		} catch (Exception e) {
			AppLog.printStackTrace("", e);
			return false;
		}
	}

}
