/*
 * Serves service-provider metadata XML at filterProcessesUrl, generating it on each request from
 * that request's base URL and alias. Any other request passes down the chain unchanged. One shared
 * MetadataGenerator is reconfigured for each request and then asked to generate, and the result is
 * marshalled and written as UTF-8 XML.
 */
package com.obvefen.security.saml;

import com.gauss.util.BaseUrlResolver;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.util.XMLHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.util.SAMLUtil;
import org.springframework.security.web.FilterInvocation;
import org.springframework.web.filter.GenericFilterBean;
import org.w3c.dom.Element;

public class MetadataGeneratorFilter extends GenericFilterBean {

    /**
     * Shared across requests and changed by each generation, so it must be set before the filter
     * serves its first metadata request.
     */
    private MetadataGenerator generator;

    public void setGenerator(MetadataGenerator generator) {
        this.generator = generator;
    }

    @Autowired
    private BaseUrlResolver baseUrlResolver;

    private String filterProcessesUrl = FILTER_URL;

    public static final String FILTER_URL = "/saml/metadata";

    public void setFilterProcessesUrl(String filterProcessesUrl) {
        this.filterProcessesUrl = filterProcessesUrl;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        FilterInvocation fi = new FilterInvocation(request, response, chain);

        if (!processFilter(fi.getRequest())) {
            chain.doFilter(request, response);
            return;
        }

        generateMetadata(fi.getRequest(), fi.getResponse());

    }

    /**
     * Synchronized because the shared generator is configured and then used in separate steps.
     * Without the lock, two requests could mix each other's base URL, entity id and alias.
     */
    private synchronized void generateMetadata(ServletRequest request, ServletResponse response)
            throws IOException {

        String baseURL = getBaseURL((HttpServletRequest) request);

        generator.setId(null);
        generator.setEntityBaseURL(baseURL);
        String alias = getAlias((HttpServletRequest) request);
        generator.setEntityId(generateEntityID(baseURL, alias));
        generator.getExtendedMetadata().setAlias(alias);

        EntityDescriptor descriptor = generator.generateMetadata();

        response.setContentType("application/xml");
        response.setCharacterEncoding("utf-8");
        response.getWriter().print(metadataAsString(descriptor));
    }

    /**
     * Cuts the resolved URL before "/saml/metadata", so "/app/saml/metadata/alias/t1" becomes
     * "/app". If that path is absent, the whole resolved URL is kept.
     */
    private String getBaseURL(HttpServletRequest request) {
        return StringUtils.substringBefore(baseUrlResolver.get(request), MetadataGeneratorFilter.FILTER_URL);
    }

    private String metadataAsString(EntityDescriptor descriptor) {
        try {
            Element metadata = SAMLUtil.marshallMessage(descriptor);
            return XMLHelper.nodeToString(metadata);
        } catch (MessageEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Method determines if current request should be processed by this filter.
     * Default implementation uses filterProcessesUrl as filter mapping.
     *
     * @param request to evaluate for requiring processing & generation
     * @return true if filter should process this request
     */
    protected boolean processFilter(HttpServletRequest request) {
        return SAMLUtil.processFilter(filterProcessesUrl, request);
    }

    /**
     * Takes the text after "/alias/" and drops everything from its last '/'. For example,
     * "/x/alias/t1/sp" gives "t1", "/x/alias/t1" gives "t1", and a URI without "/alias/" gives
     * null.
     */
    private String getAlias(HttpServletRequest request) {

        String requestURI = request.getRequestURI();
        String localAlias = null;
        String SAML_ALIAS_PATH = "/alias/";

        int filterIndex = requestURI.indexOf(SAML_ALIAS_PATH);
        if (filterIndex != -1) {
            localAlias = requestURI.substring(filterIndex + SAML_ALIAS_PATH.length());
            int entityTypePosition = localAlias.lastIndexOf('/');
            if (entityTypePosition != -1) {
                localAlias = localAlias.substring(0, entityTypePosition);
            }
        }

        return localAlias;

    }

    /**
     * With base "/app" and alias "t1" the entity id is "/app/alias/t1". A null or empty alias
     * leaves just the base URL.
     */
    private String generateEntityID(String entityBaseUrl, String alias) {
        StringBuilder sb = new StringBuilder();
        sb.append(entityBaseUrl);
        if (org.springframework.util.StringUtils.hasLength(alias)) {
            sb.append("/alias/").append(alias);
        }

        return sb.toString();
    }
}
