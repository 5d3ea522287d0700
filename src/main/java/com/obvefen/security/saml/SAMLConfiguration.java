package com.obvefen.security.saml;

import com.obvefen.security.azure.AzureConfiguration;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.security.MetadataCredentialResolver;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.aspectj.EnableSpringConfigured;
import org.springframework.core.io.Resource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.saml.SAMLAuthenticationProvider;
import org.springframework.security.saml.SAMLBootstrap;
import org.springframework.security.saml.SAMLEntryPoint;
import org.springframework.security.saml.SAMLLogoutProcessingFilter;
import org.springframework.security.saml.SAMLProcessingFilter;
import org.springframework.security.saml.SAMLWebSSOHoKProcessingFilter;
import org.springframework.security.saml.context.SAMLContextProvider;
import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.log.SAMLDefaultLogger;
import org.springframework.security.saml.log.SAMLLogger;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.parser.ParserPoolHolder;
import org.springframework.security.saml.processor.HTTPArtifactBinding;
import org.springframework.security.saml.processor.HTTPPAOS11Binding;
import org.springframework.security.saml.processor.HTTPPostBinding;
import org.springframework.security.saml.processor.HTTPRedirectDeflateBinding;
import org.springframework.security.saml.processor.HTTPSOAP11Binding;
import org.springframework.security.saml.processor.SAMLBinding;
import org.springframework.security.saml.processor.SAMLProcessor;
import org.springframework.security.saml.processor.SAMLProcessorImpl;
import org.springframework.security.saml.userdetails.SAMLUserDetailsService;
import org.springframework.security.saml.util.VelocityFactory;
import org.springframework.security.saml.websso.ArtifactResolutionProfileImpl;
import org.springframework.security.saml.websso.SingleLogoutProfile;
import org.springframework.security.saml.websso.SingleLogoutProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfile;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;
import org.springframework.security.saml.websso.WebSSOProfileConsumerHoKImpl;
import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;
import org.springframework.security.saml.websso.WebSSOProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfileOptions;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

@Configuration
@EnableWebSecurity
@EnableSpringConfigured
@Import(value = {
              AzureConfiguration.class })
public class SAMLConfiguration extends WebSecurityConfigurerAdapter {

   // Keystore read by keyManager; unless the property is set it is loaded from the classpath.
   @Value("${com.obvefen.security.saml.keystore:classpath:obvefenKeystore.jks}")
   private Resource keystoreFile;

   // Alias of the key entry that keyManager registers and uses as its default signing and
   // encryption key.
   @Value("${com.obvefen.security.saml.key:obvefen}")
   private String defaultKey;

   // Used twice in keyManager: as the password of the keystore and as the password of the
   // defaultKey entry.
   @Value("${com.obvefen.security.saml.password:<keystore-password>}")
   private String password;

      
    @Override
    protected void configure(HttpSecurity http) throws Exception {
        
       http
            .antMatcher("/web/saml/**")
                .httpBasic().authenticationEntryPoint(samlEntryPoint()); 

       http.csrf().disable();
       http.headers().frameOptions().disable();
       // Putting samlFilter after BasicAuthenticationFilter lets the SAML filters handle their
       // sub-paths before the authorization rules below are applied.
       http
            .addFilterAfter(samlFilter(), BasicAuthenticationFilter.class);
       // Within this chain the access rules demand no prior authentication, so the SAML filters
       // themselves decide how each request proceeds.
       http
            .authorizeRequests().antMatchers("/**")
                .permitAll();
       
       http
           .logout()
             .logoutSuccessUrl("/");
    }
      
    @Bean
    public SAMLLogger samlLogger() {
        return new SAMLDefaultLogger();
    }
    
    @Bean
    public SAMLUserDetailsService samlUserDetailsService() {
        return new UserDetailsService();
    }
    
    @Bean
    public AuthenticationProvider samlAuthenticationProvider() {
        // The provider builds the authenticated principal from the SAML credential through
        // samlUserDetailsService.
        SAMLAuthenticationProvider bean = new SAMLAuthenticationProvider();
        bean.setUserDetails(samlUserDetailsService());
        return bean;
    }
    
    @Bean
    public WebSSOProfileConsumer webSSOprofileConsumer( @Value("${com.obvefen.security.saml.response.skew:60}") int responseSkew ) {
    	WebSSOProfileConsumerImpl bean = new WebSSOProfileConsumerImpl();
        // 31536000 seconds is 365 days, the longest time allowed between the user's authentication
        // at the IdP and its use here.
        bean.setMaxAuthenticationAge(31536000L);
        // Allowed clock difference, in seconds, when checking message timestamps; the property
        // defaults to 60.
        bean.setResponseSkew(responseSkew);
        return bean;
    }
    
    @Bean
    public WebSSOProfileConsumerHoKImpl hokWebSSOprofileConsumer() {
        return new WebSSOProfileConsumerHoKImpl();
    }
    
    @Bean
    public WebSSOProfile webSSOprofile() {
        return new WebSSOProfileImpl();
    }

    @Bean
    public WebSSOProfileConsumerHoKImpl hokWebSSOProfile() {
        return new WebSSOProfileConsumerHoKImpl();
    }
    
    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Registers the SAML provider with the builder, so the manager that the processing filters
        // obtain through authenticationManagerBean delegates to it.
        auth.authenticationProvider(samlAuthenticationProvider());
    }
    
    @Override
    @Bean
    public AuthenticationManager authenticationManagerBean() throws Exception {
        // Exposing the manager as a bean lets both processing filters share this single instance.
        return super.authenticationManagerBean();
    }

    @Bean
    public SAMLProcessingFilter samlWebSSOProcessingFilter() throws Exception {
        SAMLProcessingFilter bean = new SAMLProcessingFilter();
        // Authenticates the SAML response posted to this filter, then redirects through the
        // success or failure handler wired just below.
        bean.setAuthenticationManager(authenticationManagerBean());
    	bean.setAuthenticationSuccessHandler(successRedirectHandler());
    	bean.setAuthenticationFailureHandler(authenticationFailureHandler());
        return bean;
    }

    @Bean
    public SAMLWebSSOHoKProcessingFilter samlWebSSOHoKProcessingFilter() throws Exception {
        SAMLWebSSOHoKProcessingFilter samlWebSSOHoKProcessingFilter = new SAMLWebSSOHoKProcessingFilter();
        // Changes the URL this holder-of-key filter handles; the other settings match
        // samlWebSSOProcessingFilter.
        samlWebSSOHoKProcessingFilter.setFilterProcessesUrl("/saml/SSOHoK");
    	samlWebSSOHoKProcessingFilter.setAuthenticationSuccessHandler(successRedirectHandler());
        samlWebSSOHoKProcessingFilter.setAuthenticationManager(authenticationManagerBean());
    	samlWebSSOHoKProcessingFilter.setAuthenticationFailureHandler(authenticationFailureHandler());
        return samlWebSSOHoKProcessingFilter;
    }
    
    @Bean
    public SAMLProcessor processor() {

        // Initial capacity 5 matches the five bindings added below, through which the processor
        // can send and receive SAML messages.
        List<SAMLBinding> bindings = new ArrayList<SAMLBinding>(5);
        bindings.add(redirectBinding());
        bindings.add(postBinding());
        bindings.add(artifactBinding());
        bindings.add(soapBinding());
        bindings.add(paosBinding());
        return new SAMLProcessorImpl(bindings);
    }
    
    @Bean
    public HTTPPostBinding postBinding() {
        return new HTTPPostBinding(parserPool(), velocityEngine());
    }

    @Bean
    public HTTPRedirectDeflateBinding redirectBinding() {
        return new HTTPRedirectDeflateBinding(parserPool());
    }

    @Bean
    public HTTPArtifactBinding artifactBinding() {

        // Resolving an artifact needs a back-channel request to the IdP, so the profile gets its
        // own HTTP client and a processor that holds only the SOAP binding.
        ArtifactResolutionProfileImpl artifactProfile = new ArtifactResolutionProfileImpl(new HttpClient());
        artifactProfile.setProcessor(new SAMLProcessorImpl(soapBinding()));
         
        return new HTTPArtifactBinding(parserPool(), velocityEngine(), artifactProfile);
    }

    @Bean
    public HTTPSOAP11Binding soapBinding() {
        return new HTTPSOAP11Binding(parserPool());
    }

    @Bean
    public HTTPPAOS11Binding paosBinding() {
        return new HTTPPAOS11Binding(parserPool());
    }
    
    @Bean
    public static SAMLBootstrap bootstrap() {
        return new Bootstrap();
    }

    @Bean
    public VelocityEngine velocityEngine() {
        return VelocityFactory.getEngine();
    }
    
    @Bean
    public ParserPoolHolder parserPoolHolder() {
        return new ParserPoolHolder();
    }

    // StaticBasicParserPool must be initialized before it can parse, so Spring calls initialize
    // when it creates the bean.
    @Bean(initMethod = "initialize")
    public ParserPool parserPool() {
        return new StaticBasicParserPool();
    }

    @Bean
    public FilterChainProxy samlFilter() throws Exception {
        List<SecurityFilterChain> chains = new ArrayList<SecurityFilterChain>();
        chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/web/saml/login/**"), samlEntryPoint()));
        chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/web/saml/logout/**"), samlLogoutFilter()));
        // This path serves the service provider's own metadata, produced by
        // metadataGeneratorFilter.
        chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/web/saml/metadata/**"), metadataGeneratorFilter()));
        chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/web/saml/SSO/**"), samlWebSSOProcessingFilter()));
        chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/web/saml/SSOHoK/**"), samlWebSSOHoKProcessingFilter()));
        chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/web/saml/SingleLogout/**"), samlLogoutProcessingFilter()));
        return new FilterChainProxy(chains);
    }

    @Bean
    public FilterRegistrationBean samlEntryPointRegistration(SAMLEntryPoint filter) {
        FilterRegistrationBean registration = new FilterRegistrationBean(filter);
        // Disabling these registrations keeps Spring Boot from also installing each filter bean
        // directly in the servlet container, so the filters run only inside the security chain.
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    public FilterRegistrationBean samlLogoutFilterRegistration(LogoutFilter filter) {
        FilterRegistrationBean registration = new FilterRegistrationBean(filter);
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    public FilterRegistrationBean metadataGeneratorFilterRegistration(MetadataGeneratorFilter filter) {
        FilterRegistrationBean registration = new FilterRegistrationBean(filter);
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    public FilterRegistrationBean samlWebSSOProcessingFilterRegistration(@Qualifier("samlWebSSOProcessingFilter") SAMLProcessingFilter filter) {
        FilterRegistrationBean registration = new FilterRegistrationBean(filter);
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    public FilterRegistrationBean samlWebSSOHoKProcessingFilterRegistration(SAMLWebSSOHoKProcessingFilter filter) {
        FilterRegistrationBean registration = new FilterRegistrationBean(filter);
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    public FilterRegistrationBean samlLogoutProcessingFilterRegistration(SAMLLogoutProcessingFilter filter) {
        FilterRegistrationBean registration = new FilterRegistrationBean(filter);
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    public FilterRegistrationBean samlFilterRegistration(@Qualifier("samlFilter") FilterChainProxy filter) {
        FilterRegistrationBean registration = new FilterRegistrationBean(filter);
        registration.setEnabled(false);
        return registration;
    }
    
    @Bean
    public MetadataGenerator metadataGenerator() {
        MetadataGenerator metadataGenerator = new MetadataGenerator();

        // Default SP ID.
        metadataGenerator.setId("sp_vendor_example");

        // Default SP EntityID.
        metadataGenerator.setEntityId("sp.vendor.example");
        // Keys from keyManager are placed in the generated metadata, so identity providers can
        // check this service provider's signatures and encrypt to it.
        metadataGenerator.setKeyManager(keyManager());

        ExtendedMetadata em = new ExtendedMetadata();
        // Marks the generated metadata as describing this local service provider rather than a
        // remote identity provider.
        em.setLocal(true);

        metadataGenerator.setExtendedMetadata(em);

        return metadataGenerator;
    }

    @Bean
    public MetadataGeneratorFilter metadataGeneratorFilter() {
        MetadataGeneratorFilter bean = new MetadataGeneratorFilter();
        bean.setGenerator(metadataGenerator());
        return bean;
    }
    
    /**
     * Do not include scoping
     */
    @Bean
    public WebSSOProfileOptions defaultWebSSOProfileOptions() {
        // samlEntryPoint takes these options as its defaults, so the authentication requests it
        // sends to the identity provider carry no Scoping element.
        WebSSOProfileOptions webSSOProfileOptions = new WebSSOProfileOptions();
        webSSOProfileOptions.setIncludeScoping(false);
        return webSSOProfileOptions;
    }

    @Bean
    public SAMLEntryPoint samlEntryPoint() {
        SAMLEntryPoint bean = new SAMLEntryPoint();
        bean.setDefaultProfileOptions(defaultWebSSOProfileOptions());
        return bean;
    }

    @Bean
    public SimpleUrlAuthenticationSuccessHandler successRedirectHandler() {
        SimpleUrlAuthenticationSuccessHandler successRedirectHandler = new SimpleUrlAuthenticationSuccessHandler();
        // After a successful SAML login, the user is redirected here unless the handler finds
        // another target for the request.
        successRedirectHandler.setDefaultTargetUrl("/login?ext-auth");
        successRedirectHandler.setRedirectStrategy(redirectStrategy());
        return successRedirectHandler;
    }

    @Bean
    public SimpleUrlAuthenticationFailureHandler authenticationFailureHandler() {
    	SimpleUrlAuthenticationFailureHandler failureHandler = new SimpleUrlAuthenticationFailureHandler();
    	// With forwarding off, a failed login ends in a redirect to /login?error through
    	// redirectStrategy instead of a server-side forward.
    	failureHandler.setUseForward(false);
    	failureHandler.setDefaultFailureUrl("/login?error");
    	failureHandler.setRedirectStrategy(redirectStrategy());
    	return failureHandler;
    }

    @Bean
    public RedirectStrategy redirectStrategy() {
        // Shared by the success and failure handlers, so both send their redirects the same way.
        return new LoginUrlRedirectStrategy();
    }

    @Bean
    public SingleLogoutProfile logoutprofile() {
        return new SingleLogoutProfileImpl();
    }

    /**
     * Processes logout requests from the IdP.
     */
    @Bean
    public SAMLLogoutProcessingFilter samlLogoutProcessingFilter() {
        // For logout requests from the IdP, the application handler runs before the
        // security-context handler, and successLogoutHandler then completes the response.
        return new SAMLLogoutProcessingFilter(successLogoutHandler(),
                new LogoutHandler[] { applicationLogoutHandler(), logoutHandler() });
    }

    /**
     * Filter which initiates logout requests for local and global logouts.
     */
    @Bean
    public LogoutFilter samlLogoutFilter() {
        // Gets the same success handler and the same handler order as samlLogoutProcessingFilter,
        // so both logout paths end at the same place.
        return new LogoutFilter(successLogoutHandler(),
                new LogoutHandler[] { applicationLogoutHandler(), logoutHandler() },
                new LogoutHandler[] { applicationLogoutHandler(), logoutHandler() });
    }

    @Bean
    public SimpleUrlLogoutSuccessHandler successLogoutHandler() {
        SimpleUrlLogoutSuccessHandler successLogoutHandler = new SimpleUrlLogoutSuccessHandler();
        // Logout always ends at this URL, whether the logout was started locally or by the IdP.
        successLogoutHandler.setDefaultTargetUrl("/web/logout?success=true");
        return successLogoutHandler;
    }

    @Bean
    public SecurityContextLogoutHandler logoutHandler() {
        // Clears the current security context and invalidates the session, ending the local login.
        return new SecurityContextLogoutHandler();
    }

    @Bean
    public DelegatingLogoutHandler applicationLogoutHandler() {
        return new DelegatingLogoutHandler();
    }

    @Bean
    public SAMLContextProvider contextProvider(MetadataCredentialResolver metadataCredentialResolver) {
        SAMLContextProviderImpl bean = new SAMLContextProviderImpl();
        bean.setMetadataResolver(metadataCredentialResolver);
        return bean;
    }

    @Bean(destroyMethod="destroy")
    public TenantMetadataManagerFactory metadataManagerFactory() {
        TenantMetadataManagerFactory bean = new TenantMetadataManagerFactory();
        bean.setKeyManager(keyManager());
        bean.setParserPool(parserPool());
        return bean;
    }
    
    @Bean
    public MultiTenantMetadataManager metadataManager(TenantMetadataManagerFactory metadataManagerFactory) throws MetadataProviderException {
        // Builds the manager from the factory above, which Spring injects as a parameter.
        MultiTenantMetadataManager bean = new MultiTenantMetadataManager(metadataManagerFactory);
        bean.setRefreshCheckInterval(-1L);
        return bean;
    }

    @Bean
    public MultiTenantMetadataCredentialResolver metadataCredentialResolver(MultiTenantMetadataManager metadataManager, KeyManager keyManager) {
        return new MultiTenantMetadataCredentialResolver(metadataManager, keyManager);
    } 

    @Bean
    public KeyManager keyManager() {
        // A single-entry map of key alias to password. With the defaults above, alias obvefen maps
        // to the configured password, and that alias is also the default key.
        Map<String, String> passwords = Maps.newHashMapWithExpectedSize(1);
        passwords.put(defaultKey, password);
        return new JKSKeyManager(keystoreFile, password, passwords, defaultKey);
    } 
}
