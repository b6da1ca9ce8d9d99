/*
 * Base for the controller tests. Requests run through MockMvc over the web context loaded from the
 * servlet XML. Helpers fetch beans from the separate shared context, parse JSON bodies into maps,
 * and redirect the directory-file property to edited copies. The directory path and the sync
 * period are captured before a test and put back after it, because both live in state that
 * outlasts the test instance.
 */
package com.selnoto.tempo.orgmapping.controller;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selnoto.tempo.orgmapping.util.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.access.SingletonBeanFactoryLocator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Runs requests through the module's own servlet XML; the controllers reach the shared context,
 * which uses the test settings and directory file that the pom names.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/orgmapping-servlet.xml")
public abstract class ControllerTestBase {

    @Autowired
    private WebApplicationContext context;

    private MockMvc mockMvc;

    /**
     * Read once when the class loads, before any test edits the property, so the After method can
     * always restore the original path.
     */
    private static final String DIRECTORY = System.getProperty("security.provider.data");

    /**
     * JUnit 4 creates a new instance for each test method, so the bean is fetched, and its sync
     * period copied into syncPeriod, before each test changes it.
     */
    protected final Configuration configuration = sharedBean("orgMapping.configuration");

    private final long syncPeriod = configuration.getSyncPeriod();

    @Before
    public void setUpMockMvc() {
        mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @After
    public void restoreDirectoryAndSyncPeriod() {
        // Without this reset, later tests would read the edited copy and inherit a sync period
        // such as -1.
        System.setProperty("security.provider.data", DIRECTORY);
        configuration.setSyncPeriod(syncPeriod);
    }

    /** Points the stand-ins at a copy of the test directory file with each pair of texts replaced. */
    protected static void editDirectory(String... replacements) throws Exception {
        // ISO-8859-1 maps every byte to one character and back, so the copy keeps the original
        // bytes apart from the replacements. String.replace matches literal text, not regular
        // expressions.
        String text = new String(Files.readAllBytes(Paths.get(DIRECTORY)), "ISO-8859-1");
        // The arguments are read in pairs of search text and replacement; an odd count makes the
        // last index run past the array and throws.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        // The copy is deleted when the JVM exits, and the original file is never written.
        File edited = File.createTempFile("directory", ".properties");
        edited.deleteOnExit();
        Files.write(edited.toPath(), text.getBytes("ISO-8859-1"));
        System.setProperty("security.provider.data", edited.getPath());
    }

    /** Performs the request and returns its JSON body. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> call(RequestBuilder request) throws Exception {
        // The test fails unless the status is 200. Refusals arrive in 200 responses too, under
        // keys such as error_message, which the tests read from the map.
        String body = mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Jackson reads JSON objects as maps, arrays as lists and numbers as Integer or Long,
        // which is why the tests cast numbers to Number.
        return new ObjectMapper().readValue(body, Map.class);
    }

    /** A bean of the shared context that the controllers use. */
    @SuppressWarnings("unchecked")
    protected static <T> T sharedBean(String name) {
        // The bean comes from the context registered under "shareSpringContext", not from the
        // autowired web context. The method is static so that field initialisers can call it.
        return (T) SingletonBeanFactoryLocator.getInstance().useBeanFactory("shareSpringContext").getFactory().getBean(name);
    }

    protected static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }

    protected static Set<Object> set(Object... values) {
        return new HashSet<Object>(list(values));
    }
}
