package lansaren.securitymaster.localcache;

import com.google.common.collect.Table;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonWriter;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.securitymaster.messages.metadata.Version;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Handles persistence of Security Master cache.
 *
 * <p>Instrument data is separated into files by vendor; currency and vendor lists are kept in
 * separate special files.
 *
 * <p>Content of files is tied to protocol version - each persisted file contains metadata along with
 * cache data: protocol version, cache format version, cache epoch and flush timestamp. Files that have
 * metadata not matching runtime metadata are ignored.
 */
public class SMPersistentFileStorage {
    private static final Log LOGGER = LogFactory.getLog(SMPersistentFileStorage.class);

    public static final String COMMON_EXTENSION = ".json";

    public static final Character SPECIAL_FILE_PREFIX = '!';
    public static final String TEMP_FILE_EXT_SUFFIX = ".new";
    public static final String BACKUP_FILE_EXT_SUFFIX = ".old";
    public static final String CURRENCY_LIST_FILE_NAME = SPECIAL_FILE_PREFIX + "currency_list" + COMMON_EXTENSION;
    public static final String VENDOR_LIST_FILE_NAME = SPECIAL_FILE_PREFIX + "vendor_list" + COMMON_EXTENSION;
    public static final int CACHE_FORMAT_VERSION = 1;

    public static final String DATA_FIELD = "data";
    public static final String MESSAGE_FORMAT_VERSION_FIELD = "messageFormatVersion";
    public static final String CACHE_FORMAT_VERSION_FIELD = "cacheFormatVersion";
    public static final String CACHE_EPOCH_FIELD = "cacheEpoch";
    public static final String FLUSH_TIMESTAMP_FIELD = "flushTimestamp";

    private static final boolean PRETTY_PRINT = true;
    private final Path cachePath;
    private final Gson gson;
    private final String messageFormatVersion;
    private final int cacheEpoch;

    /**
     * Each message format version gets its own subdirectory, so files from another version are
     * never read. With no version from Version or the dev property, root/dev is used and wiped on
     * every construction.
     */
    public SMPersistentFileStorage(Path root) {
        String messageFormatVersion = Version.getVersion();
        if (messageFormatVersion == null)
            messageFormatVersion = System.getProperty("lansaren.securitymaster.cache.dev.message.version");
        final boolean hasFormatVersion = messageFormatVersion != null;

        this.messageFormatVersion = messageFormatVersion;

        if (hasFormatVersion) {
            cachePath = root.resolve(messageFormatVersion);
        } else {
            cachePath = root.resolve("dev");
        }

        LOGGER.info("Initialized local SecurityMetadata cache at %s with message format version %s").with(root).with(messageFormatVersion);

        File cacheDir = cachePath.toFile();
        if (!hasFormatVersion) {
            //clear cache as we are in dev mode
            LOGGER.info("Deleting content of %s due to development mode (no format version)").with(cachePath.toString());
            try {
                FileUtils.deleteDirectory(cacheDir);
            } catch (IOException e) {
                throw new RuntimeException("Failed to delete cache", e);
            }
        }
        // The return value of mkdirs is ignored. The check below covers both a newly created and
        // an existing directory.
        cacheDir.mkdirs();
        if (!cacheDir.exists() || !cacheDir.isDirectory())
            throw new RuntimeException("Failed to create cache dir" + cachePath.toString());
        // A non-numeric epoch property throws NumberFormatException. Files written under another
        // epoch are skipped on load.
        this.cacheEpoch = Integer.parseInt(System.getProperty("lansaren.securitymaster.cache.epoch", "0"));

        this.gson = new Gson();
    }


    /**
     * Save currency list to storage.
     *
     * This method may not persist all data or persist inconsistent data in case of concurrent modification
     * of supplied Map object.
     *
     *
     * @param currencyCache currencies to persist
     * @return true if the data was saved
     */
    public boolean persistCurrencyList(Map<String, JsonObject> currencyCache) {
        JsonArray jsonElements = new JsonArray();
        for (JsonObject value : currencyCache.values()) {
            jsonElements.add(value);
        }

        return this.safeSaveToFile(CURRENCY_LIST_FILE_NAME, addMetadata(jsonElements));
    }

    /**
     * Save vendorCache to storage.
     *
     * This method may not persist all data or persist inconsistent data in case of concurrent modification
     * of supplied Map object.
     *
     *
     * @param vendorCache VendorCache to flush
     * @return true if the data was saved
     */
    public boolean persistVendorList(Map<String, JsonObject> vendorCache) {
        JsonArray jsonElements = new JsonArray();
        for (JsonObject value : vendorCache.values()) {
            jsonElements.add(value);
        }

        return this.safeSaveToFile(VENDOR_LIST_FILE_NAME, addMetadata(jsonElements));
    }


    /**
     * Save persistent cache to storage. Persistence is performed as best-effort, partial flush is possible.
     * Modifies supplied Set, removing successfully saved vendors.
     *
     * Persists all instruments belonging to given vendors.
     *
     * This method may not persist all data in case of concurrent modification of supplied Table and Set parameters.
     *
     *
     * @param instrumentsByVendorAndSymbol cache instruments
     * @param dirtyVendorsForInstruments vendor keys to persist (may be modified by call). Only these vendors'
     *                                   instruments lists are updated in persistent storage.
     */
    public void persistInstruments(Table<String, String, JsonObject> instrumentsByVendorAndSymbol,
                                   Set<String> dirtyVendorsForInstruments) {
        // Only vendors saved without error are removed from the set, so failed ones are retried on
        // the next flush. A vendor with no row yields an empty Guava row map and is written as an
        // empty array.
        for (Iterator<String> iterator = dirtyVendorsForInstruments.iterator(); iterator.hasNext(); ) {
            String vendor = iterator.next();
            Map<String, JsonObject> instrumentsForVendor = instrumentsByVendorAndSymbol.row(vendor);
            JsonArray jsonElements = new JsonArray();
            for (JsonObject value : instrumentsForVendor.values()) {
                jsonElements.add(value);
            }
            // The file name is the vendor key plus .json.
            boolean success = this.safeSaveToFile(vendor + COMMON_EXTENSION, addMetadata(jsonElements));
            if (success)
                iterator.remove();
        }
    }

    /**
     * Writes to name.new, moves the current file to name.old, moves name.new into place, then
     * deletes name.old. At every step a complete copy sits under name or name.old, and restore()
     * brings the .old copy back when name is missing. Synchronized with loadFromFile so this
     * instance never reads or writes a half-replaced file.
     */
    private synchronized boolean safeSaveToFile(String destFileName, JsonElement data) {
        Path destPath = cachePath.resolve(destFileName);
        Path tempPath = cachePath.resolve(destFileName + TEMP_FILE_EXT_SUFFIX);
        Path backupPath = cachePath.resolve(destFileName + BACKUP_FILE_EXT_SUFFIX);

        File tempFile = tempPath.toFile();
        if (tempFile.exists())
            tempFile.delete(); //stale temp file - nothing to keep from it
        boolean success = this.saveToFileInternal(data, tempPath);
        if (success) {
            File destFile = destPath.toFile();
            File backupFile = backupPath.toFile();
            if (backupFile.exists())
                backupFile.delete(); //stale backup - drop only backup, do not remove current version
            if (destFile.exists()) {
                if (!destFile.renameTo(backupFile)) { //rename existing version
                    LOGGER.warn("Failed to move %s to %s").with(destPath).with(backupPath);
                    // The .new file stays on disk; the next save of this name deletes it first.
                    return false;
                }
            }

            if (!tempFile.renameTo(destFile)) { //move new data to dest file
                LOGGER.warn("Failed to move %s to %s").with(tempFile).with(destFile);
                //restore from backup on best-effort basis
                if (!backupFile.renameTo(destFile)) {
                    LOGGER.warn("Failed to move %s to %s").with(backupFile).with(destFile);
                }
                return false;
            }

            // The result is not checked. An .old file that remains beside the main file is deleted
            // by restore().
            backupFile.delete(); //cleanup backup
        } else {
            return false; //failed to save file
        }
        return true; //all OK
    }

    private boolean saveToFileInternal(JsonElement data, Path path) {
        File destFile = path.toFile();

        // Closing flushes the JsonWriter, then the BufferedWriter, then the FileWriter. An
        // exception while closing lands in the catch, so a write that only fails on close still
        // returns false.
        try (
                FileWriter fileWriter = new FileWriter(destFile);
                Writer writer = new BufferedWriter(fileWriter);
                JsonWriter jsonWriter = new JsonWriter(writer)
        ) {
            if (PRETTY_PRINT) {
                jsonWriter.setIndent("  ");
            }
            gson.toJson(data, jsonWriter);
            return true;
        } catch (Exception e) {
            LOGGER.warn("Failed to save data to file %s: %s").with(path.toString()).with(e);
        }
        return false;
    }


    public JsonArray loadCurrencyList() {
        Path path = cachePath.resolve(CURRENCY_LIST_FILE_NAME);
        JsonElement jsonElement;
        try {
            jsonElement = unwrapMetadata(loadFromFile(path), path);
        } catch (FileNotFoundException e) {
            return null;
        }

        // A missing file, read failure, mismatched metadata or non-array data all give null.
        if (!(jsonElement instanceof JsonArray))
            return null;
        return (JsonArray) jsonElement;
    }


    public JsonArray loadVendorList() {
        Path path = cachePath.resolve(VENDOR_LIST_FILE_NAME);
        JsonElement jsonElement;
        try {
            jsonElement = unwrapMetadata(loadFromFile(path), path);
        } catch (FileNotFoundException e) {
            return null;
        }

        if (!(jsonElement instanceof JsonArray))
            return null;
        return (JsonArray) jsonElement;

    }

    public List<JsonArray> loadInstrumentList() {
        ArrayList<JsonArray> result = new ArrayList<>();
        //preload instruments
        File dir = this.cachePath.toFile();
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // This excludes the special '!' files, and also .new and .old files, which do not
                // end in .json.
                return name.endsWith(COMMON_EXTENSION) && name.charAt(0) != SPECIAL_FILE_PREFIX;
            }
        });
        if (files != null) {
            for (File file : files) {
                JsonElement jsonElement;
                try {
                    // The file may have vanished between listing and reading. It is skipped.
                    jsonElement = unwrapMetadata(loadFromFile(file), file.toPath());
                } catch (FileNotFoundException e) {
                    continue;
                }
                if (jsonElement != null)
                    result.add((JsonArray) jsonElement);
            }
        }

        return result;
    }

    private JsonElement loadFromFile(Path filePath) throws FileNotFoundException {
        return loadFromFile(filePath.toFile());
    }

    private synchronized JsonElement loadFromFile(File file) throws FileNotFoundException {
        try (
                Reader reader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(reader)
        ) {
            return gson.fromJson(bufferedReader, JsonElement.class);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught before the
            // general case to reach callers.
            throw e; //rethrow, so caller can distinguish that case
        } catch (IOException | JsonParseException e) {
            // Malformed or truncated JSON is skipped like a file that cannot be read.
            LOGGER.warn("Failed to read data from file %s: %s").with(file.getPath()).with(e);
        }
        return null;
    }

    private JsonElement addMetadata(JsonElement content) {
        JsonObject root = new JsonObject();
        root.add(DATA_FIELD, content);
        root.addProperty(MESSAGE_FORMAT_VERSION_FIELD, this.messageFormatVersion);
        root.addProperty(CACHE_FORMAT_VERSION_FIELD, CACHE_FORMAT_VERSION);
        root.addProperty(CACHE_EPOCH_FIELD, this.cacheEpoch);
        // The timestamp is written for information only; unwrapMetadata does not check it.
        root.addProperty(FLUSH_TIMESTAMP_FIELD, System.currentTimeMillis());
        return root;
    }

    /**
     * Returns null for anything unusable: null input, a non-object root, a version or epoch
     * mismatch, or a missing field (the NullPointerException is caught below).
     */
    private JsonElement unwrapMetadata(JsonElement root, Path path) {
        if (root == null)
            return null;

        if (!root.isJsonObject())
            return null;

        JsonObject rootObject = (JsonObject) root;

        String fileName = path.getFileName().toString();
        try {
            int cacheFormatVersion = rootObject.get(CACHE_FORMAT_VERSION_FIELD).getAsInt();
            if (cacheFormatVersion != CACHE_FORMAT_VERSION) {
                LOGGER.warn("Skipping data from cache file %s due to cache format version mismatch: found %s, expected %s")
                        .with(fileName).with(cacheFormatVersion).with(CACHE_FORMAT_VERSION);
                return null;
            }

            // With no message format version, the field was written as JSON null, and getAsString
            // throws on it. Such files are then skipped through the catch.
            String messageFormatVersion = rootObject.get(MESSAGE_FORMAT_VERSION_FIELD).getAsString();
            if (!Objects.equals(messageFormatVersion, this.messageFormatVersion)) {
                LOGGER.warn("Skipping data from cache file %s due to message format version mismatch: found %s, expected %s")
                        .with(fileName).with(messageFormatVersion).with(this.messageFormatVersion);
                return null;
            }

            int cacheEpoch = rootObject.get(CACHE_EPOCH_FIELD).getAsInt();
            if (!Objects.equals(cacheEpoch, this.cacheEpoch)) {
                LOGGER.info("Skipping data from cache file %s due to cache epoch mismatch: found %s, expected %s")
                        .with(fileName).with(cacheEpoch).with(this.cacheEpoch);
                return null;
            }

            return rootObject.get(DATA_FIELD);
        } catch (Exception e) {
            LOGGER.warn("Failed to read cache file %s: %s").with(fileName).with(e);
            return null;
        }
    }


    /**
     * An X.json.old brings X.json back when a save was interrupted before the new file was moved
     * into place. Where X.json exists, a save put it there complete after the backup was made, so
     * the older backup is deleted instead.
     */
    public void restore() {
        //search for backup files left by interrupted saves
        File[] files = this.cachePath.toFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(COMMON_EXTENSION + BACKUP_FILE_EXT_SUFFIX);
            }
        });
        if (files != null) {
            for (File file: files) {
                String backupName = file.getName();
                // The filter above already guarantees this suffix.
                assert backupName.endsWith(BACKUP_FILE_EXT_SUFFIX);
                // For example, vendorA.json.old becomes vendorA.json.
                String mainName = backupName.substring(0, backupName.length() - BACKUP_FILE_EXT_SUFFIX.length());
                File mainFile = this.cachePath.resolve(mainName).toFile();
                if (mainFile.exists()) {
                    file.delete();
                    continue;
                }
                boolean moved = file.renameTo(mainFile); //move from backup to main
                if (moved) {
                    LOGGER.info("Recovered content of SMD cache file %s from %s.")
                            .with(mainName).with(backupName);
                } else {
                    LOGGER.warn("Failed to recover content of SMD cache file %s from %s.")
                            .with(mainName).with(backupName);
                }

            }
        }
    }

    Path getCachePath() {
        return cachePath;
    }
}
