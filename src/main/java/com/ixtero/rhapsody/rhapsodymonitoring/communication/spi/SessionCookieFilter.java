/*
 * Jersey client filter that carries a session across requests: it adds the last seen JSESSIONID
 * cookie and X-CSRF-Token value to each outgoing request, passes the request down the chain, then
 * records any new values from the response. Both values live in fields of this filter instance, so
 * every request through it shares them, and the first request goes out with neither.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.spi;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.util.List;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;

public class SessionCookieFilter extends ClientFilter {
	private Cookie sessionCookie;  // token of the session
	private String csrfToken;

    @Override
    public ClientResponse handle(ClientRequest cr) throws ClientHandlerException {
    	 // if we have a token, use it
    	 if (sessionCookie != null) {
    		   cr.getMetadata().add("Cookie", sessionCookie);
    	 }
    	 if (csrfToken != null) {
    		 cr.getMetadata().add("X-CSRF-Token", csrfToken);
    	 }

    	 // handle request
    	 
    	 ClientResponse response = getNext().handle(cr);
    	 
    	 // Only the first JSESSIONID cookie is taken; a response without one, or without the token
    	 // header, leaves the stored value unchanged, so a stored value is never cleared.
    	 if (response != null) {
	    	 // extract cookie from response
	    	 List<NewCookie> cookies = response.getCookies();
		     for (NewCookie cookie : cookies) {
		    	 if (cookie.getName().equals("JSESSIONID")) {
		              // store token from cookie
		    		  sessionCookie = cookie.toCookie();
		              break;
		    	 }
		     }
		     
		     // extract new challenge token from response
		     String newToken = response.getHeaders().getFirst("X-CSRF-Token");
		     if (newToken != null) {
		    	 csrfToken = newToken;
		     }
    	 }

    	 return response;
    }

}
