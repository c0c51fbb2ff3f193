package com.ixtero.rhapsody.rhapsodymonitoring.communication.spi;

import android.content.Context;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestServiceImplTest {
	private RequestServiceImpl requestService;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		Context context = RuntimeEnvironment.getApplication();
		// The false flag is passed on to the KeyStoreManagerImpl factory as useCertLocation.
		requestService = new RequestServiceImpl(new PersistentDataStoreImpl(context), context, false);
	}
	
	@Test
	public void constructBaseUriHostname() {
		Assert.assertEquals("https://localhost:8081/api", requestService.constructBaseUri("localhost", "8081"));
	}
	@Test
	public void constructBaseUriHTTPHostname() {
		Assert.assertEquals("https://localhost:8081/api", requestService.constructBaseUri("http://localhost", "8081"));
	}
	@Test
	public void constructBaseUriHTTPSHostname() {
		Assert.assertEquals("https://localhost:8081/api", requestService.constructBaseUri("https://localhost", "8081"));
	}
}
