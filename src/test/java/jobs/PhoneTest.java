package jobs;

import org.junit.After;

/** A test class whose tests each start a phone; the phone is ended after each test. */
public abstract class PhoneTest {
	protected Phone phone;

	@After
	public void tearDown() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}
}
