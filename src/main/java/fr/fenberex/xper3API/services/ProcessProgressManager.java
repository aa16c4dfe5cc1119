/*
 * Tracks the progress percentage of long-running jobs by string id in three maps: the current
 * value, the time it was last written or polled, and the time it was last polled. A job is
 * registered at 0 with createProcessProgress, moved with updateProcessProgress, polled with
 * getProcessProgress, and dropped with removeProcessProgress or by passing a null percentage. The
 * label constants name the import and export job kinds. The maps are static, so every instance
 * reads and writes the same data.
 */
package fr.fenberex.xper3API.services;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProcessProgressManager {
	
	public final static String SDD_IMPORT_LABEL = "sddImport";
	public final static String SDD_EXPORT_LABEL = "sddExport";
	public final static String NEXUS_EXPORT_LABEL = "nexusExport";
	public final static String CSV_EXPORT_LABEL = "csvExport";
	public final static String CSV_IMPORT_LABEL = "csvImport";
	
	private static Map<String, Integer> processProgressPool;
	private static Map<String, Date> processProgressLastUsed;
	private static Map<String, Date> processProgressLastRead;
	private static ProcessProgressManager instance;
	
	public ProcessProgressManager() {
		// The maps are synchronized wrappers, so single put, get, remove and clear calls may come
		// from several threads.
		processProgressPool = Collections.synchronizedMap(new HashMap<String, Integer>());
		processProgressLastUsed = Collections.synchronizedMap(new HashMap<String, Date>());
		processProgressLastRead = Collections.synchronizedMap(new HashMap<String, Date>());
	}

	/**
	 * The check and create are synchronized, so two threads calling at once share one instance.
	 */
	public static synchronized ProcessProgressManager getInstance() throws Exception {
		if (instance == null) {
			instance = new ProcessProgressManager();
		}
		return instance;
	}

	public static Map<String, Date> getProcessProgressLastRead() {
		return processProgressLastRead;
	}

	public static void setProcessProgressLastRead(
			Map<String, Date> processProgressLastRead) {
		ProcessProgressManager.processProgressLastRead = processProgressLastRead;
	}

	public static Date getLastReadDate (String id) {
		return processProgressLastRead.get(id);
	}

	/**
	 * Last poll 4,900 ms ago gives false; 5,000 ms or more, or no poll on record, gives true.
	 */
	public static boolean isLastReadOutOfDate(String id) {

		Date date = processProgressLastRead.get(id);

		// We consider the process as outdated = no read for 5 seconds
		if (date == null || (new Date().getTime() - date.getTime() >= 5000)) {
			return true;
		}
		else {
			return false;
		}

	}
	
	public void createProcessProgress(String id) throws Exception {
		processProgressPool.put(id, 0);
        processProgressLastUsed.put(id, new Date());
	}
	
	public Integer getProcessProgress(String id) throws Exception {
		// Polling stamps both times even for an unknown id, which then returns null.
		processProgressLastUsed.put(id, new Date());
		 processProgressLastRead.put(id, new Date());
		return processProgressPool.get(id);
	}
	
	public void updateProcessProgress(String id, Integer percentage) throws Exception {
		// A null percentage ends tracking and clears the id from all three maps.
		if (percentage != null){
			processProgressPool.put(id, percentage);
			processProgressLastUsed.put(id, new Date());
		}
		else
			removeProcessProgress (id);
	}


	public void removeProcessProgress(String id) {
		processProgressPool.remove(id);
        processProgressLastUsed.remove(id);
        processProgressLastRead.remove(id);
	}

	public void flushProcessProgressPool() throws Exception {
		processProgressPool.clear();
		 processProgressLastUsed.clear();
		 processProgressLastRead.clear();
	}

}
