/*
 * Starts the phone runtime and installs a dynamic proxy as the dispatcher's DataCollection
 * listener. It then runs task 8 twice. The first run supplies page "2" through getItems and checks
 * the parsed CertListResult fields and the query sent. The second run supplies no page and must
 * send page=1.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Task 8 hands the parsed certificate list page to the dispatcher's listener. */
public class CertListTest extends PhoneTest {
	@Test
	public void task8HandsThePageToTheListenerAndAMissingPageAsksForPage1() throws Exception {
		phone = new Phone().start();
		phone.waitForMain();
		final Object[][] page = { { "2" } };
		// A thread-safe list, since the polling check reads it while the proxy appends.
		final List<Object> results = new CopyOnWriteArrayList<Object>();
		Class<?> collection = phone.cls("DataCollection");
		// The proxy answers getItems with the current page array and records each addItem
		// argument. Every other call returns null.
		Object listener = Proxy.newProxyInstance(collection.getClassLoader(), new Class<?>[] { collection },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("getItems")) {
							return page[0];
						}
						if (m.getName().equals("addItem")) {
							results.add(args[0]);
						}
						return null;
					}
				});
		Class<?> dispatcher = phone.cls("TaskDispatcher");
		// The static listener field is set by reflection because the classes come through
		// phone.cls.
		dispatcher.getField("listener").set(null, listener);
		dispatcher.getMethod("enqueue", int.class).invoke(null, 8);
		waitForResults(results, 1);

		Object list = results.get(0);
		assertEquals("CertListResult", list.getClass().getName());
		assertEquals(0, Phone.field(list, "retCode"));
		assertEquals(1, Phone.field(list, "total"));
		Vector certs = (Vector) Phone.field(list, "certificates");
		assertEquals(2, certs.size());
		Object cert = certs.get(0);
		assertEquals("c1", Phone.field(cert, "id"));
		assertEquals("会员证书", Phone.field(cert, "name"));
		Hashtable images = (Hashtable) Phone.field(cert, "imageStyles");
		// Image styles are keyed by id, and their title holds the image address.
		assertEquals("http://img.example/img/cert1.png", Phone.field(images.get("i1"), "title"));
		Hashtable texts = (Hashtable) Phone.field(cert, "textStyles");
		assertEquals("尊敬的会员，感谢您的支持。", Phone.field(texts.get("t1"), "title"));
		assertEquals("观影证书", Phone.field(certs.get(1), "name"));
		assertEquals("page=2", phone.requests("/spi/GetCertListRequest.do").get(0).query);

		// Clearing the page makes getItems return null, which must still produce a request for
		// page 1.
		page[0] = null;
		dispatcher.getMethod("enqueue", int.class).invoke(null, 8);
		waitForResults(results, 2);
		assertEquals("page=1", phone.requests("/spi/GetCertListRequest.do").get(1).query);
	}

	private void waitForResults(final List<Object> results, final int n) throws Exception {
		// Polls for up to 15000 ms until at least n results have arrived.
		phone.waitFor(n + " cert lists", 15000, new Phone.Check() {
			public boolean ok() {
				return results.size() >= n;
			}
		});
	}
}
