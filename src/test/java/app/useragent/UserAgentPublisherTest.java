package app.useragent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.components.ComponentContainerImpl;

public class UserAgentPublisherTest {

    @Test
    public void userAgentJoinsContainerInfosThenControllerInfos() {
        // Clears the shared controller so infos from other tests do not end up in the expected
        // text.
        HeartBeatController.instance = null;
        // A component that is not a heartbeat info is skipped in the user agent.
        ComponentContainerImpl container = new ComponentContainerImpl("not an info",
                new AutoValue_HeartBeatInfo("core", "1.0"), new AutoValue_HeartBeatInfo("aui", "2"));
        HeartBeatProvider publisher = (HeartBeatProvider) UserAgentPublisherComponent.instance.create(container);
        assertEquals("core/1.0 aui/2", publisher.getUserAgent());

        // Infos added to the controller later are read on each call, not fixed at creation.
        HeartBeatController.instance.heartBeatInfos.add(new AutoValue_HeartBeatInfo("creator", "3"));
        assertEquals("core/1.0 aui/2 creator/3", publisher.getUserAgent());
    }
}
