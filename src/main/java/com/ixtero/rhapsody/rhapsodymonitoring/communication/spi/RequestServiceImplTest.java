package com.ixtero.rhapsody.rhapsodymonitoring.communication.spi;

import android.test.AndroidTestCase;

import junit.framework.Assert;

import org.junit.Test;

public class RequestServiceImplTest extends AndroidTestCase {
	private final RequestServiceImpl requestService = new RequestServiceImpl(null, null, false);
	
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
