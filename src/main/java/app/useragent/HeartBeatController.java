package app.useragent;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Process-wide set of heart beat infos; read under its own lock.
 */
public class HeartBeatController {

    /**
     * Static and not final; it stays null until assigned, since nothing here sets it.
     */
    public static HeartBeatController instance;

    public final Set<HeartBeatInfo> heartBeatInfos = new LinkedHashSet<>();
}
