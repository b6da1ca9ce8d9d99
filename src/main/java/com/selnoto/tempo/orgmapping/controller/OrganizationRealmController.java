/*
 * Exposes the /realms endpoint: a GET returns the realms reported by the role service, and a POST
 * creates a realm from a realmID request parameter. The role service is looked up from a shared
 * bean factory in init, while the message source and lock are injected. Listing holds the read
 * side of the shared lock and creation holds the write side, each released in finally. An
 * OrganizationMappingException is logged and returned as a localized message under the error key
 * rather than thrown.
 */
package com.selnoto.tempo.orgmapping.controller;

import com.selnoto.tempo.orgmapping.constants.Constants;
import com.selnoto.tempo.orgmapping.exception.OrganizationMappingException;
import com.selnoto.tempo.orgmapping.service.OrganizationRoleService;
import com.selnoto.tempo.orgmapping.util.Utils;
import com.selnoto.tempo.orgmapping.util.WriteLock;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.beans.factory.access.SingletonBeanFactoryLocator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/realms")
public class OrganizationRealmController {

	private static Logger log = Logger.getLogger(OrganizationRealmController.class);

	/**
	 * Not injected; init assigns it, so the handlers depend on init having run first.
	 */
	private OrganizationRoleService roleService;

	@Autowired
	@Qualifier("orgMapping.messageSource")
	private ResourceBundleMessageSource messageSource;

	/**
	 * Injected under the same bean name that the role controller uses for its lock.
	 */
	@Autowired
	@Qualifier("orgMapping.writeLock")
	private WriteLock writeLock;

	@PostConstruct
	public void init() throws OrganizationMappingException {

		// Fetches the service through Spring's singleton locator from the bean factory registered
		// as shareSpringContext, rather than from this controller's own context.
		BeanFactoryLocator beanFactoryLocator = SingletonBeanFactoryLocator.getInstance();
		BeanFactoryReference bf = beanFactoryLocator.useBeanFactory("shareSpringContext");
		roleService = (OrganizationRoleService) bf.getFactory().getBean("orgMapping.roleService");

	}

	/**
	 * @return All the internal realms created on the system
	 * @throws OrganizationMappingException
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getRealms() throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			// Taken inside try, so the finally block releases it even when the lookup throws.
			writeLock.readLock();
			model.put(Constants.REALMS_KEY, roleService.getRealms());

		} catch (OrganizationMappingException e) {
			log.error("Error occurred while fetching internal realms", e);
			// The error is reported in the returned map, so the client gets a normal response that
			// carries the localized message.
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseReadLock();
		}

		return model;
	}

	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> createRealm(
			@RequestParam("realmID") String realmID
	) throws OrganizationMappingException, AxisFault {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			// Creation takes the write side of the lock, paired with releaseWriteLock in finally.
			writeLock.writeLock();
			roleService.createRealm(realmID);
			// The realm.created.success message gets realmID as its only argument.
			model.put(
					Constants.SUCCESS_MESSAGE_KEY,
					Utils.getMessageResourceString(messageSource, "realm.created.success", new Object[] { realmID },
							LocaleContextHolder.getLocale()));
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while creating realm ", e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseWriteLock();
		}
		return model;
	}
}
