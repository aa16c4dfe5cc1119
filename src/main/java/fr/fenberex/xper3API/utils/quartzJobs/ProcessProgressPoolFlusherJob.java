/*
 * Quartz job that, each time the scheduler fires it, flushes the progress pool of the
 * ProcessProgressManager singleton.
 */
package fr.fenberex.xper3API.utils.quartzJobs;

import fr.fenberex.xper3API.services.ProcessProgressManager;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ProcessProgressPoolFlusherJob implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Exceptions are printed, not rethrown, so the log line appears only after a successful
		// flush.
		try{
			ProcessProgressManager.getInstance().flushProcessProgressPool();
			Logger.getRootLogger().info("Process progression pool flushed !");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
}
