/*
 * Keeps one Hibernate SessionFactory per database name in a static pool, together with the time
 * each was last handed out, behind a lazily created singleton. Callers get factories from
 * getSessionFactory for user databases or from getSharingSessionFactory for the shared database
 * named in the bundle configuration. Both build a new factory when none is pooled or the pooled
 * one is closed, and both stamp the time of use. Creating the singleton also starts a Quartz
 * scheduler that runs two flusher jobs daily, and flushSessionFactoryPool closes every pooled
 * factory and empties both maps.
 */
package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.utils.Utils;
import fr.fenberex.xper3API.utils.quartzJobs.ProcessProgressPoolFlusherJob;
import fr.fenberex.xper3API.utils.quartzJobs.SessionFactoryPoolFlusherJob;

import java.sql.DriverManager;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;
import org.quartz.DateBuilder;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class SessionFactoryManager {

	/**
	 * Keyed by database name only, so one factory serves every login used for that name.
	 */
	private static Map<String, SessionFactory> sessionFactoryPool; 
	/**
	 * Uses the same keys as the pool; an entry is written when a factory is created and again each
	 * time one is handed out.
	 */
	private static Map<String, Date> sessionFactoryLastUsed;
	private static SessionFactoryManager instance;

	// ## Constructor
	private SessionFactoryManager () throws Exception {

		// The maps are static but assigned here, so they exist only once getInstance has run.
		sessionFactoryPool = new HashMap<String, SessionFactory>();
		sessionFactoryLastUsed = new HashMap<String, Date>();

	}

	// ## Singleton
	public static SessionFactoryManager getInstance () throws Exception {
		// The jobs are scheduled only alongside the first instance, so later calls never schedule
		// them again.
		if (instance == null) {
			instance = new SessionFactoryManager();
			launchJobs();
		}

		return instance;
	}

	// ## SessionFactory manager
	public SessionFactory getSessionFactory(String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = sessionFactoryPool.get(dbName);
		// A pooled factory is reused for dbName. Other credentials than the ones it was built with
		// are first checked by the database, which throws when they are wrong.
		Properties properties = sessionFactory == null ? null : ((SessionFactoryImplementor) sessionFactory).getProperties();
		if (properties != null && !sessionFactory.isClosed() && !(properties.getProperty(Environment.USER).equals(login)
				&& properties.getProperty(Environment.PASS).equals(password))) {
			// The check only opens and closes a connection against the pooled factory's URL; if it
			// passes, the factory returned below still connects with the credentials it was built
			// with.
			DriverManager.getConnection(properties.getProperty(Environment.URL), login, password).close();
		}
		// A missing or closed factory is rebuilt, and the new one replaces the old entry in the
		// pool.
		if (sessionFactory == null ||
				(sessionFactory != null && sessionFactory.isClosed())) {
			sessionFactory = createSessionFactory(dbName, login, password);
		}
		updateSessionFactoryLastUsed(dbName);
		return sessionFactory;
	}

	public SessionFactory getSharingSessionFactory() throws Exception {
		// The sharing database's name comes from the bundle and serves as its key in the same pool
		// as user databases.
		String sharingdbName = Utils.getBundleConfElement("hibernate.connection.sharing.database.dbName");
		@SuppressWarnings("resource")
		SessionFactory sessionFactory = sessionFactoryPool.get(sharingdbName);
		if (sessionFactory == null ||
				(sessionFactory != null && sessionFactory.isClosed())) {
			// No credentials are compared here; the factory always uses the sharing credentials
			// read from the bundle.
			sessionFactory = createSharingSessionFactory();
		}
		updateSessionFactoryLastUsed(sharingdbName);
		return sessionFactory;
	}

	private SessionFactory createSharingSessionFactory() {
		String sharingdbName = Utils.getBundleConfElement("hibernate.connection.sharing.database.dbName");
		String sharingdbUserName = Utils.getBundleConfElement("hibernate.connection.sharing.database.username");
		String sharingdbPassword = Utils.getBundleConfElement("hibernate.connection.sharing.database.password");
		Configuration configuration = new Configuration();
		configuration.configure(Utils.getBundleConfElement("hibernate.sharing.configuration.file"));
		
		String host = Utils.getBundleConfElement("hibernate.connection.sharing.database.host");
		String dbType = Utils.getBundleConfElement("hibernate.connection.sharing.database.type");

		// h2 urls have no host and keep the database open until the JVM exits
		String jdbcURL = null;
		if (dbType.toLowerCase().startsWith("h2")) {
			// Example: type "h2" and name "n" give "jdbc:h2:n;DB_CLOSE_ON_EXIT=FALSE".
			jdbcURL = "jdbc:"+dbType+":"+sharingdbName;
			jdbcURL += ";DB_CLOSE_ON_EXIT=FALSE";
		} else {
			jdbcURL = "jdbc:"+dbType+"://"+host+"/"+sharingdbName;
		}

		configuration.setProperty("hibernate.connection.url", jdbcURL);
		configuration.setProperty("hibernate.connection.username", sharingdbUserName);
		configuration.setProperty("hibernate.connection.password", sharingdbPassword);
		// Settings from the XML file plus the overrides above feed the service registry that the
		// factory is built on.
		ServiceRegistry serviceRegistry = new ServiceRegistryBuilder().applySettings(configuration.getProperties()).buildServiceRegistry();
		SessionFactory sessionFactory = configuration.buildSessionFactory(serviceRegistry);
		
		// Storing under the same name replaces any closed factory left in the pool.
		sessionFactoryPool.put(sharingdbName, sessionFactory);
		sessionFactoryLastUsed.put(sharingdbName, new Date());
		
		return sessionFactory;
	}
	
	private SessionFactory createSessionFactory(String dbName, String login, String password) throws Exception {

		Configuration configuration = new Configuration();
		configuration.configure(Utils.getBundleConfElement("hibernate.configuration.file"));

		String host = Utils.getBundleConfElement("hibernate.connection.database.host");
		String port = Utils.getBundleConfElement("hibernate.connection.database.port");
		String dbType = Utils.getBundleConfElement("hibernate.connection.database.type");

		// h2 urls have no host and keep the database open until the JVM exits
		String jdbcURL = null;
		if (dbType.toLowerCase().startsWith("h2")) {
			// Example: type "h2" and name "n" give "jdbc:h2:n;DB_CLOSE_ON_EXIT=FALSE"; with a null
			// name the URL is "jdbc:h2;DB_CLOSE_ON_EXIT=FALSE".
			jdbcURL = "jdbc:"+dbType;
			if (dbName != null) {
				jdbcURL += ":"+dbName;
			}
			jdbcURL += ";DB_CLOSE_ON_EXIT=FALSE";
		} else {
			jdbcURL = "jdbc:"+dbType+"://"+host+":"+port;

			// Note: without a name, the url points to the server only
			if (dbName != null) {
				jdbcURL += "/"+dbName;
			}
		}


		configuration.setProperty("hibernate.connection.url", jdbcURL);
		configuration.setProperty("hibernate.connection.username", login);
		configuration.setProperty("hibernate.connection.password", password);

		ServiceRegistry serviceRegistry = new ServiceRegistryBuilder().applySettings(configuration.getProperties()).buildServiceRegistry();
		SessionFactory sessionFactory = configuration.buildSessionFactory(serviceRegistry);

		// HashMap accepts a null key, so a factory built without a database name is pooled under
		// null.
		sessionFactoryPool.put(dbName, sessionFactory);
		sessionFactoryLastUsed.put(dbName, new Date());

		return sessionFactory;
	}

	public boolean updateSessionFactoryLastUsed (String dbName) throws Exception {
		return updateSessionFactoryLastUsed(dbName, new Date());
	}

	public boolean updateSessionFactoryLastUsed (String dbName, Date newDate) throws Exception {
		boolean done = false;
		SessionFactory sessionFactory = sessionFactoryPool.get(dbName);
		// The stamp is recorded only for a name already in the pool; an unknown name adds nothing
		// and returns false.
		if (sessionFactory != null) {
			sessionFactoryLastUsed.put(dbName, newDate);
			done = true;
		}
		return done;
	}

	public void flushSessionFactoryPool() throws Exception {
		for (String dbName : sessionFactoryPool.keySet()) {
			// Each factory is closed before the maps are cleared; an exception from one close ends
			// the loop and leaves both maps as they were.
			sessionFactoryPool.get(dbName).close();
		}
		sessionFactoryLastUsed.clear();
		sessionFactoryPool.clear();
	}

	private static void launchJobs () throws Exception {
		// Daemon threads, so that a caller's JVM still ends when its work does.
		Properties properties = new Properties();
		properties.setProperty("org.quartz.scheduler.instanceName", "SessionFactoryManagerScheduler");
		properties.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
		properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		// A single worker thread means the two jobs run one at a time.
		properties.setProperty("org.quartz.threadPool.threadCount", "1");
		properties.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
		// Jobs and triggers are kept in memory only and are gone when the JVM stops.
		properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
		scheduleDaily(scheduler, SessionFactoryPoolFlusherJob.class);
		scheduleDaily(scheduler, ProcessProgressPoolFlusherJob.class);
		scheduler.start();
	}

	private static void scheduleDaily (Scheduler scheduler, Class<? extends Job> jobClass) throws Exception {
		// Job and trigger both take the class's simple name as identity, so a given job class can
		// be scheduled only once in this scheduler.
		JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobClass.getSimpleName()).build();
		// The first firing is one day after scheduling and then every 24 hours with no end;
		// scheduled at 10:00, a job fires at 10:00 the next day and each day after.
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobClass.getSimpleName())
				.startAt(DateBuilder.futureDate(1, IntervalUnit.DAY))
				.withSchedule(SimpleScheduleBuilder.repeatHourlyForever(24)).build();
		scheduler.scheduleJob(job, trigger);
	}

}
