/*
 * Keeps a robot update in the app cache directory: a build-info JSON, one DFU firmware image per
 * robot type and a folder of resource JSON files. init starts a background thread that, under the
 * write lock, reads the bundled and cached build info, unpacks the bundled firmware zip from
 * assets when the two differ, and prunes stale resource folders. Readers wait for that thread
 * through initThreadLock. getVersionInfo and getFirmware hold the read lock, while setCache and
 * writeResource take the write lock. New content is staged in a random UUID directory and swapped
 * into the "firmware" directory by renames, with the old directory moved aside and restored if the
 * swap fails.
 */
package com.w2.libraries.chrome.update.cache;

import android.content.Context;
import android.util.Log;

import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

public class FirmwareResourceCache
{
  private static final String TAG = "FirmwareResourceCache";

  /**
   * Together these give the asset path "firmware/firmware.zip"; the copy is written to the cache
   * root as "firmware.zip".
   */
  private static final String kFirmwareZipFile = "firmware.zip";
  private static final String kFirmwareSubDirectory = "firmware/";

  private static final String BUILD_INFO_FILE = "buildInfo.json";
  private static final String FIRMWARE_DASH = "DFU_Dash.wwfw";
  private static final String FIRMWARE_DOT = "DFU_Dot.wwfw";
  private static final String FIRMWARE_CUE = "DFU_Cue.zip";

  private static final String RESOURCES_DASH = "DashUpdate.json";
  private static final String RESOURCES_DOT = "DotUpdate.json";
  private static final String RESOURCES_CUE = "CueUpdate.json";

  private static final String FILE_FIRMWARE = "firmware";
  private static final String FILE_RESOURCES = "resources";
  private static final String FILE_UPDATING_RESOURCES = "updating_resources";

  /**
   * Paths relative to the cache directory, for example "firmware/DFU_Dash.wwfw"; the build-info
   * path is also used as the asset path of the bundled copy.
   */
  private static final String FILE_NAME_CACHED_BUILD_INFO = FILE_FIRMWARE + "/" + BUILD_INFO_FILE;
  private static final String FILE_NAME_CACHED_DASH = FILE_FIRMWARE + "/" + FIRMWARE_DASH;
  private static final String FILE_NAME_CACHED_DOT = FILE_FIRMWARE + "/" + FIRMWARE_DOT;
  private static final String FILE_NAME_CACHED_CUE = FILE_FIRMWARE + "/" + FIRMWARE_CUE;
  private static final String FILE_NAME_CACHED_RESOURCES = FILE_FIRMWARE + "/" + FILE_RESOURCES;


  /**
   * Guards the "firmware" directory and cachedVersionInfo, so a reader never sees a half-swapped
   * directory.
   */
  ReadWriteLock rwLock = new ReentrantReadWriteLock();
  /**
   * Stays null until init runs; initThreadLock joins it, so init must be called before any getter
   * or setCache.
   */
  Thread initThread = null;
  private Context context = null;
  private FirmwareResourceVersionInfo cachedVersionInfo = null;
  private FirmwareResourceVersionInfo bundledVersionInfo = null;


  /**
   * The steps run in this order for a reason: the copy compares the two build infos loaded first,
   * and the cleanup keys on the cachedVersionInfo the copy may have set.
   */
  public void init(Context aContext)
  {
    context = aContext;

    initThread = new Thread() {

      @Override
      public void run()
      {
        rwLock.writeLock().lock();
        try {
          loadBuildInfoMetadata();
          copyBundledUpdateToCacheIfNeeded();
          cleanUpdatingResources();
        }
        finally {
          rwLock.writeLock().unlock();
        }
      }
    };

    initThread.start();
  }


  /**
   * Skips the join on the init thread itself, because a thread joining itself never returns; once
   * the thread has ended, join returns at once.
   */
  private void initThreadLock()
      throws InterruptedException
  {
    if (! Thread.currentThread().equals(initThread) ) {
      initThread.join();
    }
  }


  /**
   * Either load can fail and leave its field as it was, logging the error.
   */
  private void loadBuildInfoMetadata()
  {
    loadBuildInfoFromBundle();
    loadBuildInfoFromCache();
  }

  private void loadBuildInfoFromBundle()
  {
    String buildInfo;

    try {
      InputStream is = context.getAssets().open(FILE_NAME_CACHED_BUILD_INFO);

      StringBuilder sb = new StringBuilder();
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      // Lines are concatenated with no separator, which leaves JSON content intact.
      for (String line; (line = reader.readLine()) != null; ) {
        sb.append(line);
      }
      buildInfo = sb.toString();
      reader.close();
      bundledVersionInfo = FirmwareResourceVersionInfo.parseJsonData(buildInfo);
    }
    catch (IOException e) {
      LoggingHelper.e(TAG, "Error reading file " + BUILD_INFO_FILE + " from bundle");
    }
    catch (JSONException e) {
      LoggingHelper.e(TAG, "Error parsing file " + BUILD_INFO_FILE + " from bundle");
    }
  }

  /**
   * A missing file sets cachedVersionInfo to null, which makes the next step copy the bundled
   * update; a read or parse error leaves the field unchanged.
   */
  private void loadBuildInfoFromCache()
  {
    try {
      File file = getCachedFile(FILE_NAME_CACHED_BUILD_INFO);

      if (file.exists()) {
        cachedVersionInfo = FirmwareResourceVersionInfo.parseJsonData(_getStringFromFile(file));
      }
      else {
        cachedVersionInfo = null;
      }
    }
    catch (IOException e) {
      LoggingHelper.e(TAG, "Error reading file " + BUILD_INFO_FILE + " from cache");
    }
    catch (JSONException e) {
      LoggingHelper.e(TAG, "Error parsing file " + BUILD_INFO_FILE + " from cache");
    }
  }



  /**
   * Any difference between the two JSON texts, not only a newer bundle, replaces the cache with
   * the bundled update. A JSONException from getJson is dropped without logging.
   */
  private void copyBundledUpdateToCacheIfNeeded()
  {
    try {
      if ( cachedVersionInfo == null ||
          !cachedVersionInfo.getJson().toString().equals(bundledVersionInfo.getJson().toString()) )
      {
        LoggingHelper.i(TAG, "Saving bundled version of robot update %s to cache", bundledVersionInfo.getBuildVersion());
        saveUpdateToCache();
      }
    }
    catch (JSONException e) {}
  }


  /**
   * Returns null when no update is cached or the last swap could not be undone.
   */
  public FirmwareResourceVersionInfo getVersionInfo()
      throws InterruptedException
  {
    initThreadLock();

    rwLock.readLock().lockInterruptibly();
    try {
      return cachedVersionInfo;
    }
    finally {
      rwLock.readLock().unlock();
    }
  }


  /**
   * Firmware types other than the three DFU types give null rather than an exception.
   */
  public CachedFirmware getDfuFirmware(RobotTypeInternal aFirmwareType)
      throws IOException, InterruptedException
  {
    switch(aFirmwareType)
    {
      case DASH_DFU:
        return getFirmware(FILE_NAME_CACHED_DASH);

      case DOT_DFU:
        return getFirmware(FILE_NAME_CACHED_DOT);

      case CUE_DFU:
        return getFirmware(FILE_NAME_CACHED_CUE);
    }
    return null;
  }

  /**
   * Returns the path relative to the cache directory, or "UNKNOWN" for any other type.
   */
  public static String getFirmwareFileName(RobotTypeInternal aFirmwareType)
  {
    switch(aFirmwareType)
    {
      case DASH_DFU:
        return FILE_NAME_CACHED_DASH;

      case DOT_DFU:
        return FILE_NAME_CACHED_DOT;

      case CUE_DFU:
        return FILE_NAME_CACHED_CUE;
    }
    return "UNKNOWN";
  }

  /**
   * The whole image is read into memory while the read lock is held, so setCache cannot swap the
   * directory partway through the read.
   */
  private CachedFirmware getFirmware(String aFileName)
      throws IOException, InterruptedException {
    initThreadLock();

    rwLock.readLock().lockInterruptibly();
    try {
      File file = getCachedFile(aFileName);
      byte[] result = getByteArrayFromFile(file);
      return new CachedFirmware(
          cachedVersionInfo, result, file.getPath());
    }
    finally {
      rwLock.readLock().unlock();
    }
  }


  /**
   * Robot types other than these three give null.
   */
  public CachedResource getResource(RobotType aRobotType)
      throws IOException, InterruptedException {
    switch(aRobotType) {
      case DASH:
        return getResource(RESOURCES_DASH);

      case DOT:
        return getResource(RESOURCES_DOT);

      case CUE:
        return getResource(RESOURCES_CUE);
    }
    return null;
  }

  /**
   * If the language folder already exists it is read without taking the lock. Otherwise
   * writeResource builds it first.
   */
  private CachedResource getResource(String aFileName)
      throws IOException, InterruptedException {
    initThreadLock();

    File cachedResourcesDir = getUpdateResourcesDir();
    if (cachedResourcesDir.exists()) {
      return readResource(cachedResourcesDir, aFileName);
    }

    return readResource(writeResource(), aFileName);
  }

  /**
   * With resource bundle version 3, hash abc and audio language en, this gives
   * "updating_resources/3_abc/resources_en" under the cache directory; cachedVersionInfo must be
   * non-null here.
   */
  private File getUpdateResourcesDir() {
    String dirName = FILE_UPDATING_RESOURCES
        + "/"
        + cachedVersionInfo.getResourceBundleVersion()
        + "_"
        + cachedVersionInfo.getResourceBundleHash()
        + "/"
        + FILE_RESOURCES
        + "_"
        + LocaleUtility.getCanonicalAudioLanguage();

    return getCachedFile(dirName);
  }

  /**
   * _getStringFromFile adds a newline after every line, so the JSON text always ends in one.
   */
  private CachedResource readResource(File cachedResourcesDir, String aFileName) throws IOException {
    File resourceFile = new File(cachedResourcesDir.getPath() + "/" + aFileName);
    String resourcesJson = _getStringFromFile(resourceFile);
    return new CachedResource(cachedVersionInfo, resourcesJson, cachedResourcesDir);
  }

  /**
   * The temp directory is created before the lock, and the existence check is repeated under the
   * write lock because another thread may have built the folder after getResource checked it.
   */
  private File writeResource()
      throws IOException, InterruptedException {
    File cacheDir = getNewTempDir();
    rwLock.writeLock().lockInterruptibly();

    File cachedResourcesFile;
    try {
      cachedResourcesFile = getUpdateResourcesDir();

      if ( !cachedResourcesFile.exists()) {
        cachedResourcesFile.getParentFile().mkdirs();

        File resourcesDir = getCachedFile(FILE_NAME_CACHED_RESOURCES);
        // The resources folder from the firmware directory is copied recursively into the temp
        // directory before the rename.
        copyFile(resourcesDir, cacheDir);

        // Move the finished copy into place
        cacheDir.renameTo(getCachedFile(FILE_UPDATING_RESOURCES + "/"
            + cachedVersionInfo.getResourceBundleVersion() + "_"
            + cachedVersionInfo.getResourceBundleHash()));
      }
    }
    finally {
      // After a successful rename the temp path no longer exists, so only a copy left by a failure
      // is removed here.
      if (cacheDir.exists()) {
        deleteFile(cacheDir);
      }
      rwLock.writeLock().unlock();
    }

    return cachedResourcesFile;
  }

  /**
   * Deletes every version folder under "updating_resources" except the one for cachedVersionInfo,
   * so at most one version's resources stay on disk.
   */
  private void cleanUpdatingResources() {
    File updatingDir = getCachedFile(FILE_UPDATING_RESOURCES);
    // The children are version folders; the current one holds the current resources folder.
    String currentFolder = getUpdateResourcesDir().getParentFile().getPath();
    if (updatingDir.exists()) {
      for (File file : updatingDir.listFiles()) {
        if ( !file.getPath().equals(currentFolder)) {
          deleteFile(file);
        }
      }
    }
  }


  /**
   * A null firmware or resources argument keeps the cached copy of that item, and a resources zip
   * is accepted only if its MD5 matches the version info. Every input file passed in is deleted in
   * the finally block whatever the outcome, so the caller gives them up.
   */
  public void setCache(FirmwareResourceVersionInfo aVersionInfo,
                       File dashFirmware, File dotFirmware, File cueFirmware,
                       File firmwareResources)
      throws InterruptedException
  {
    initThreadLock();

    File tempDir = getNewTempDir();
    File dashTempFile = new File(tempDir.getPath()+"/"+ FIRMWARE_DASH);
    File dotTempFile = new File(tempDir.getPath()+"/"+ FIRMWARE_DOT);
    File cueTempFile = new File(tempDir.getPath()+"/"+ FIRMWARE_CUE);
    File resourcesTempFile = new File(tempDir.getPath() + "/" + FILE_RESOURCES);
    File buildInfoTempFile = new File(tempDir.getPath()+"/"+ BUILD_INFO_FILE);

    File destinationDir = getCachedFile(FILE_FIRMWARE);
    File tempDestinationDir = getNewTempDir();

    // getNewTempDir has already created both directories. tempDir is deleted and then made again
    // so it starts empty. tempDestinationDir must not exist, so that the old firmware directory
    // can be renamed onto it. Each early return leaves the cache untouched.
    if (tempDir.exists() && !deleteFile(tempDir)) {
      return;
    }

    if (tempDestinationDir.exists() && !deleteFile(tempDestinationDir)) {
      return;
    }

    if ( !tempDir.mkdir() ) {
      return;
    }

    rwLock.writeLock().lockInterruptibly();
    // The writer is opened only after the write lock is held, and it is closed when the try block
    // ends.
    try (
      FileWriter buildInfoWriter = new FileWriter(buildInfoTempFile,false);
    )
    {
      // Verify the resources archive against the MD5 in the version info
      if (firmwareResources != null) {
        String versionInfoMD5 = aVersionInfo.getResourceBundleHash();
        String md5FileHash = getMD5(firmwareResources);
        // getMD5 returns null on error, which never equals the expected hash. Its string is 32
        // hex digits, leading zeros included.
        if (! versionInfoMD5.equals(md5FileHash)) {
          LoggingHelper.e(TAG, "resources MD5 found in the new versionInfo " +
              "does not match the calculated MD5. versionInfoMD5: %s fileMD5: %s",
              versionInfoMD5, md5FileHash);
          // Returning here still runs the finally block, which unlocks the write lock and deletes
          // the staged files and the rejected archive.
          return;
        }
        // The archive entries are extracted straight into tempDir, beside the firmware files
        // copied next.
        unzipFile(firmwareResources, tempDir);
      }
      else {
        copyFile(getCachedFile(FILE_NAME_CACHED_RESOURCES), resourcesTempFile);
      }

      if (dashFirmware == null) {
        copyFile(getCachedFile(FILE_NAME_CACHED_DASH), dashTempFile);
      }
      else {
        copyFile(dashFirmware, dashTempFile);
      }

      if ( dotFirmware == null ) {
        copyFile(getCachedFile(FILE_NAME_CACHED_DOT), dotTempFile);
      }
      else {
        copyFile(dotFirmware, dotTempFile);
      }

      if ( cueFirmware == null ) {
        copyFile(getCachedFile(FILE_NAME_CACHED_CUE), cueTempFile);
      }
      else {
        copyFile(cueFirmware, cueTempFile);
      }

      // Flushing puts the JSON on disk before tempDir is renamed into place.
      buildInfoWriter.write( aVersionInfo.getJson().toString() );
      buildInfoWriter.flush();

      //Error if we cannot rename the current firmware
      if (destinationDir.exists() && !destinationDir.renameTo(tempDestinationDir)) {
        LoggingHelper.e(TAG, "Error moving the existing firmware cache file.");
      }
      else if((tempDir.renameTo(destinationDir))) {
        // cachedVersionInfo changes only when the new directory is really in place.
        cachedVersionInfo = aVersionInfo;
      }
      else {
        LoggingHelper.e(TAG, "Error moving the tmp firmware cache file into place.");

        // Try to restore the previous firmware
        if( ! tempDestinationDir.renameTo(destinationDir) )
        {
          // If the old directory cannot be put back either, cachedVersionInfo is cleared so that
          // readers see no cached update.
          cachedVersionInfo = null;
        }
      }
    }
    catch( Exception e ){
      // A failure while staging happens before any rename, so the existing firmware directory
      // stays in place.
      LoggingHelper.e(e, TAG, "Error committing the updated firmware cache files.");
    }
    finally
    {
      // The lock is released first, because the directories deleted next have random names no
      // other call uses. After a successful swap, deleting tempDestinationDir removes the previous
      // firmware.
      rwLock.writeLock().unlock();

      if (tempDir.exists()) {
        deleteFile(tempDir);
      }

      if (tempDestinationDir.exists()) {
        deleteFile(tempDestinationDir);
      }

      if (dashFirmware != null) {
        deleteFile(dashFirmware);
      }

      if (dotFirmware != null) {
        deleteFile(dotFirmware);
      }

      if (cueFirmware != null) {
        deleteFile(cueFirmware);
      }

      if (firmwareResources != null) {
        deleteFile(firmwareResources);
      }
    }
  }




  /**
   * A random UUID name keeps separate staging areas from colliding; the directory is created at
   * once.
   */
  private File getNewTempDir() {
    File dir = getCachedFile(UUID.randomUUID().toString());
    dir.mkdirs();
    return dir;
  }

  private byte[] getByteArrayFromFile(File file)
      throws IOException {
    InputStream inputStream = new FileInputStream(file);
    // A 2 MiB starting capacity avoids regrowing for images up to that size; larger files still
    // work because the stream grows.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(2*1024*1024);
    byte[] chunk = new byte[4096];
    int chunkLen = 0;
    while ((chunkLen = inputStream.read(chunk, 0, chunk.length)) != -1) {
      bos.write(chunk, 0, chunkLen);
    }
    inputStream.close();

    return bos.toByteArray();
  }

  private String _getStringFromFile(File file)
      throws FileNotFoundException, IOException {
    FileInputStream fl = new FileInputStream(file);
    String ret = _convertStreamToString(fl);
    fl.close();
    return ret;
  }

  private String _convertStreamToString(InputStream is)
  /*
   * To convert the InputStream to String we use the BufferedReader.readLine()
   * method. We iterate until the BufferedReader return null which means
   * there's no more data to read. Each line will appended to a StringBuilder
   * and returned as String.
   */
      throws IOException {

    // InputStreamReader without a charset decodes with the platform default.
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();

    String line;
    while ((line = reader.readLine()) != null) {
      sb.append(line).append("\n");
    }
    reader.close();

    return sb.toString();
  }


  /**
   * Only an IOException is caught; it is logged, and cachedVersionInfo keeps whatever value the
   * unzip step left.
   */
  private void saveUpdateToCache() {

    try {
      _copyFirmwareZip();
      _unzipCopiedFirmwareFile();
    }
    catch (IOException ex) {
      LoggingHelper.e(TAG, "Writing the robot update to the cache failed");
    }
  }




  private void _copyFirmwareZip() throws IOException
  {
    InputStream firmwareZip = context.getAssets().open(kFirmwareSubDirectory + kFirmwareZipFile);
    File copiedFirmwareFile = getCachedFile(kFirmwareZipFile);
    OutputStream copiedFirmwareOutputStream = new FileOutputStream(copiedFirmwareFile);

    byte[] buffer = new byte[1024];
    int length;
    // The asset is copied in 1 KiB chunks to the cache root, overwriting any earlier copy.
    while ( (length = firmwareZip.read(buffer)) != -1) {
      copiedFirmwareOutputStream.write(buffer, 0, length);
    }

    firmwareZip.close();
    copiedFirmwareOutputStream.flush();
    copiedFirmwareOutputStream.close();
  }


  /**
   * The zip is expected to hold a top-level "firmware" folder. That folder, not the extraction
   * root, is renamed into place, and on success the bundled build info becomes the cached one.
   */
  private void _unzipCopiedFirmwareFile()
      throws IOException
  {
    File copiedFirmwareFile = getCachedFile(kFirmwareZipFile);
    File destinationDir = getNewTempDir();
    File tempDestinationDir = getNewTempDir();
    File finalDestinationDir = getCachedFile("firmware");

    try {
      unzipFile(copiedFirmwareFile, destinationDir);

      //Error if we cannot rename the current firmware
      if (finalDestinationDir.exists() && !finalDestinationDir.renameTo(tempDestinationDir)) {
        LoggingHelper.e(TAG, "Error moving the existing firmware cache file.");
      }
      else if(new File(destinationDir.getPath()+"/"+"firmware").renameTo(finalDestinationDir)) {
        cachedVersionInfo = bundledVersionInfo;
      }
      else {
        LoggingHelper.e(TAG, "Error moving the tmp firmware cache file into place.");

        // Try to restore the previous firmware
        if( ! tempDestinationDir.renameTo(finalDestinationDir) )
        {
          cachedVersionInfo = null;
        }
      }
    }
    finally {
      if (destinationDir.exists()) {
        deleteFile(destinationDir);
      }

      if (tempDestinationDir.exists()) {
        deleteFile(tempDestinationDir);
      }
    }
  }


  private void unzipFile(File aFile, File anOutFile)
      throws IOException
  {
    FileInputStream fileIn = null;
    ZipInputStream zipStream = null;

    try {
      ZipEntry entry;
      fileIn = new FileInputStream(aFile);
      zipStream = new ZipInputStream(fileIn);
      while ((entry = zipStream.getNextEntry()) != null) {
        LoggingHelper.v("Decompress", "Unzipping " + entry.getName());

        // Directory entries are created under the output directory and skip the write path below.
        if (entry.isDirectory()) {
          File dir = new File(anOutFile.getPath() + "/" + entry.getName());
          if (!dir.exists()) {
            dir.mkdirs();
          }
          continue;
        }

        int size;
        byte[] buffer = new byte[1024];

        FileOutputStream fout = null;
        BufferedOutputStream bos = null;

        try {
          //Prevent zip slip attack
          File checkFile = new File(anOutFile.getPath(), entry.getName());
          // An entry whose canonical path falls outside the output directory throws, and the
          // generic catch logs it, so that entry is skipped while extraction goes on.
          String canonicalPath = checkFile.getCanonicalPath();
          if (!canonicalPath.startsWith(anOutFile.getCanonicalPath() + File.separator))
          {
            throw new Exception("Security issue with zip.");
          }

          //Transfer data from the zip to the file
          fout = new FileOutputStream(anOutFile.getPath() + "/" + entry.getName());
          bos = new BufferedOutputStream(fout);

          // ZipInputStream returns end of stream at the end of the current entry, so this loop
          // copies exactly one entry.
          BufferedInputStream bis = new BufferedInputStream(zipStream);

          while ((size = bis.read(buffer, 0, 1024)) >= 0) {
            bos.write(buffer, 0, size);
          }

          bos.flush();
        }
        catch (IOException e) {
          // A failed write fails the whole extraction, so an incomplete cache is not committed.
          throw e;
        }
        catch (Exception e) {
          Log.e(TAG, e.getMessage());
        }
        finally {
          if (fout != null) {
            fout.close();
          }

          if (bos != null) {
            bos.close();
          }

          // Closing the entry in finally moves the stream to the next entry even when this one was
          // skipped.
          zipStream.closeEntry();
        }


      }
    }
    finally {
      if (fileIn != null) {
        fileIn.close();
      }

      if (zipStream != null) {
        zipStream.close();
      }
    }
  }

  /**
   * Returns null on any error. As an example, a digest starting with byte 00 makes BigInteger drop
   * the leading zeros, and "%032x" pads them back to 32 digits.
   */
  private String getMD5(File aFile) {
    String checksum = null;

    try {
      FileInputStream fileInputStream = new FileInputStream(aFile);

      MessageDigest md5 = MessageDigest.getInstance("MD5");

      //Using MessageDigest update() method to provide input
      byte[] buffer = new byte[1024];
      int numRead;

      do {
        numRead = fileInputStream.read(buffer, 0, 1024);
        if (numRead > 0)
          md5.update(buffer, 0, numRead);
      } while (numRead >= 0);
      fileInputStream.close();

      byte[] digest = md5.digest();
      checksum = String.format("%032x", new BigInteger(1,digest));
    }
    catch (Exception e) {
      LoggingHelper.e(e, TAG, "Error calculating md5 for file %s", aFile.getPath());
    }

    return checksum;
  }

  /**
   * Every path in this class is resolved against context.getCacheDir(), so context must be set by
   * init first.
   */
  private File getCachedFile(String aFileName) {
    File cacheDir = context.getCacheDir();
    return new File(cacheDir, aFileName);
  }

  /**
   * Directories are copied recursively and created with mkdir, so a target's parent must already
   * exist. Existing target files are overwritten from position zero.
   */
  public static void copyFile(File sourceLocation, File targetLocation)
      throws IOException
  {
    if (sourceLocation.isDirectory()) {
      if ( !targetLocation.exists() ) {
        targetLocation.mkdir();
      }

      for (String child : sourceLocation.list()) {
        copyFile(new File(sourceLocation, child),
            new File(targetLocation, child));
      }
    }
    else {
      if ( !targetLocation.exists() ) {
        targetLocation.createNewFile();
      }

      FileChannel in = null;
      FileChannel out = null;

      try {
        in = new FileInputStream(sourceLocation).getChannel();
        out = new FileOutputStream(targetLocation).getChannel();
        out.transferFrom(in, 0, in.size());
      }
      finally {
        if (in != null) {
          in.close();
        }

        if (out != null) {
          out.close();
        }
      }
    }
  }

  /**
   * Deletes depth-first. Once one child fails, the && stops deleting the remaining children and
   * the directory itself, and false is returned.
   */
  private static boolean deleteFile(File aFile) {
    boolean ret = true;

    if (aFile.isDirectory()) {
      for (File child: aFile.listFiles()) {
        ret = ret && deleteFile(child);
      }

    }

    if (ret) {
      ret = ret && aFile.delete();
    }

    return ret;
  }

}
