/*
 * Wraps a ReaderServlet in a Spring MVC controller: the servlet is started with the root context's
 * ServletContext after construction, gets every request under /reader, and is destroyed with the
 * bean.
 */
package com.dorvador.reader.v3;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

@Controller
public class WrappingController {
	
	private ReaderServlet servlet = new ReaderServlet();
	
	@PostConstruct
	private void init() {
		// Needs a root context registered through ContextLoader; without one, wac is null and
		// startup fails here.
		WebApplicationContext wac = ContextLoader.getCurrentWebApplicationContext();
		ServletContext sc = wac.getServletContext();
		servlet.init(sc);
	}
	
    @RequestMapping(value = { "/reader", "/reader/**"} )
    public void forward(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// The request and response pass through unchanged, so the servlet writes the whole
    	// response itself.
    	servlet.service(request, response);
    }
    
    @PreDestroy
    private void destroy() {
    	servlet.destroy();
    }
}
