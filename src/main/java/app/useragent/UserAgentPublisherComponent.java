/*
 * Creates a UserAgentPublisher from every HeartBeatInfo in the container plus one process-wide
 * HeartBeatController. The controller is created on first use and then shared by all publishers.
 */
package app.useragent;

import app.components.ComponentContainer;
import app.components.ComponentContainerImpl;
import app.components.ComponentFactory;

import java.util.Set;

public final class UserAgentPublisherComponent implements ComponentFactory {
    public static final UserAgentPublisherComponent instance = new UserAgentPublisherComponent();

  @Override
  public Object create(ComponentContainer container) {
    // The container must be a ComponentContainerImpl, or the cast fails.
    Set<HeartBeatInfo> infos =
        ((ComponentContainerImpl) container).getAllOf(HeartBeatInfo.class);

    // Lazily create the shared controller with double-checked locking
    HeartBeatController controller = HeartBeatController.instance;
    if (controller == null) {
      synchronized (HeartBeatController.class) {
        // The value is re-read under the class lock, so two threads that both saw null still
        // create only one controller.
        controller = HeartBeatController.instance;
        if (controller == null) {
          controller = new HeartBeatController();
          HeartBeatController.instance = controller;
        }
      }
    }

    return new UserAgentPublisher(infos, controller);
  }
}
