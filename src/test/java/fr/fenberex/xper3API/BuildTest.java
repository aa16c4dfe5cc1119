/*
 * Checks the model against bases reached through SessionFactoryManager. An item saved with its
 * descriptors must read back in a fresh session, and a pooled base must still refuse a wrong
 * password. The two quantitative calculated state elements must compare measures correctly in
 * memory, and the manager's Quartz scheduler must hold both pool flusher jobs.
 */
package fr.fenberex.xper3API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeAndQuantitativeCalculatedStateElement;
import fr.fenberex.xper3API.model.QuantitativeAndValueCalculatedStateElement;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.model.State;

public class BuildTest {

	@Test
	public void knowledgeBaseKeepsAnItemWithItsDescription() throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory("buildTest", "sa", "");
		CategoricalDescriptor colour = new CategoricalDescriptor("colour");
		colour.addState(new State("red"));
		colour.addState(new State("white"));
		QuantitativeDescriptor length = new QuantitativeDescriptor("length");
		Item item = new Item("oak");
		DescriptionElementState categorical = new DescriptionElementState();
		categorical.setStates(colour.getStates());
		item.addDescriptionElement(colour, categorical);
		item.addDescriptionElement(length, quantitative(2.0, 5.0));
		Session session = sessionFactory.openSession();
		session.beginTransaction();
		session.save(colour);
		session.save(length);
		// The descriptors are saved before the item in one transaction, and the generated item id
		// comes back as a Long for the later read.
		long id = (Long) session.save(item);
		session.getTransaction().commit();
		session.close();

		// A new session, so get loads the item from the database instead of returning the instance
		// saved above.
		session = sessionFactory.openSession();
		Item read = (Item) session.get(Item.class, id);
		List<State> states = read.getDescriptionElement(colour.getId()).getStates();
		QuantitativeMeasure measure = read.getDescriptionElement(length.getId()).getQuantitativeMeasure();
		assertEquals("[red, white]", states.toString());
		assertEquals(5.0, measure.getMax(), 0);
		Session other = sessionFactory.openSession();
		// White is loaded in another session: it is a different instance from the one in the
		// item's list, yet contains finds it, while a new unsaved State named white is not found.
		State white = (State) other.get(State.class, colour.getStates().get(1).getId());
		assertNotSame(white, states.get(1));
		assertTrue(states.contains(white));
		assertFalse(states.contains(new State("white")));
		other.close();
		session.close();
	}

	/**
	 * After a session opens with the right password, asking the same base for a factory with
	 * another password must still throw SQLException rather than return the pooled factory.
	 */
	@Test(expected = SQLException.class)
	public void pooledBaseStillAsksForItsPassword() throws Exception {
		SessionFactoryManager.getInstance().getSessionFactory("buildTest", "sa", "").openSession().close();
		SessionFactoryManager.getInstance().getSessionFactory("buildTest", "sa", "wrong");
	}

	@Test
	public void quantitativeCalculatedStateElementsCompareMeasures() {
		QuantitativeDescriptor length = new QuantitativeDescriptor("length");
		// Ids are set by hand because evaluate finds elements by descriptor id and nothing is
		// saved in this test.
		length.setId(1);
		QuantitativeDescriptor width = new QuantitativeDescriptor("width");
		width.setId(2);
		Item item = new Item("oak");
		item.addDescriptionElement(length, quantitative(2.0, 5.0));
		item.addDescriptionElement(width, quantitative(6.0, 8.0));
		Item unfilled = new Item("ash");
		// Ash's length measure exists but both its bounds are null; both elements must give false
		// for it under every operator.
		unfilled.addDescriptionElement(length, quantitative(null, null));
		unfilled.addDescriptionElement(width, quantitative(6.0, 8.0));

		QuantitativeAndValueCalculatedStateElement toValue = new QuantitativeAndValueCalculatedStateElement();
		toValue.setQuantitativeDescriptor(length);
		toValue.setValue(3.0);
		QuantitativeAndQuantitativeCalculatedStateElement toOther = new QuantitativeAndQuantitativeCalculatedStateElement();
		toOther.setQuantitativeDescriptor1(length);
		toOther.setQuantitativeDescriptor2(width);
		// length [2,5] against the value 3, and against width [6,8] times 1 and times 0.25 ([1.5,2])
		String[] operators = {"<", ">", "=", "<=", ">="};
		// Length [2,5] against 3: only "=" holds.
		boolean[] toValueExpected = {false, false, true, false, false};
		// Against width [6,8] with factor 1: "<" and "<=" hold.
		boolean[] toOtherExpected = {true, false, false, true, false};
		// Against [1.5,2] with factor 0.25: only ">=" holds.
		boolean[] toQuarterExpected = {false, false, false, false, true};
		for (int i = 0; i < operators.length; i++) {
			toValue.setNumericalOperator(operators[i]);
			toOther.setNumericalOperator(operators[i]);
			// Reset each round because the end of the loop leaves the factor at 0.25.
			toOther.setFactor(1.0);
			assertEquals(operators[i], toValueExpected[i], toValue.evaluate(item));
			assertEquals(operators[i], toOtherExpected[i], toOther.evaluate(item));
			assertFalse(toValue.evaluate(unfilled));
			assertFalse(toOther.evaluate(unfilled));
			toOther.setFactor(0.25);
			assertEquals(operators[i], toQuarterExpected[i], toOther.evaluate(item));
		}
	}

	@Test
	public void bothFlusherJobsAreScheduled() throws Exception {
		// The test relies on getInstance having set up and started the scheduler that is looked up
		// by name below.
		SessionFactoryManager.getInstance();
		Scheduler scheduler = SchedulerRepository.getInstance().lookup("SessionFactoryManagerScheduler");
		assertTrue(scheduler.isStarted());
		assertTrue(scheduler.checkExists(JobKey.jobKey("SessionFactoryPoolFlusherJob")));
		assertTrue(scheduler.checkExists(JobKey.jobKey("ProcessProgressPoolFlusherJob")));
	}

	/**
	 * Builds an element whose measure has the given bounds; null bounds give an unfilled measure.
	 */
	private static DescriptionElementState quantitative(Double min, Double max) {
		DescriptionElementState element = new DescriptionElementState();
		QuantitativeMeasure measure = new QuantitativeMeasure();
		measure.setMin(min);
		measure.setMax(max);
		element.setQuantitativeMeasure(measure);
		return element;
	}
}
