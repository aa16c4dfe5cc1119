/*
 * Quartz job, run by the scheduler, that flushes the pool of the SessionFactoryManager singleton
 * and records this in the root logger.
 */
package fr.fenberex.xper3API.utils.quartzJobs;

import fr.fenberex.xper3API.dao.SessionFactoryManager;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job chargé de vider le pool de SessionFactory
 */
public class SessionFactoryPoolFlusherJob implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Any Exception from the flush is printed and swallowed rather than passed to the
		// scheduler as a JobExecutionException.
		try{
			SessionFactoryManager.getInstance().flushSessionFactoryPool();
			Logger.getRootLogger().info("SessionFactory pool flushed !");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
}
