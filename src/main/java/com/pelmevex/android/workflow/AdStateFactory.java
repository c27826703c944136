/*
 * Singleton factory that maps a workflow type string to an AdState subclass and registers each
 * state that create builds with PelmeVexService.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.manifest.MediationSource;

public class AdStateFactory {

    private static final AdStateFactory instance = new AdStateFactory();

    public static AdStateFactory getInstance() {
        return instance;
    }

    private AdStateFactory() {
    }

    /**
     * "vast" and MediationSource.TYPE both give a VastAdState. An unrecognised type returns null
     * and registers nothing, so callers must check the result.
     */
    public AdState create(String type, AdLoadRequestEvent request) {
        AdState state = null;
        if ("pelmevex".equals(type)) {
            state = new PelmeVexAdState(request);
        } else if ("vast".equals(type) || MediationSource.TYPE.equals(type)) {
            state = new VastAdState(request);
        }else if("null".equals(type)) {
            state = new NullAdState(request);
        }else if(DefaultAdState.TYPE.equals(type)){
            state = new DefaultAdState(request);
        }
        if (state != null) {
            PelmeVexService.setAdState(state);
        }
        return state;
    }

    /**
     * createDefault and createNull both go through create, so their states are registered too.
     */
    public AdState createDefault(AdLoadRequestEvent request) {
        return create(DefaultAdState.TYPE, request);
    }

    public AdState createNull(AdLoadRequestEvent request) {
        return create("null", request);
    }

    /**
     * Unlike create, the new state is not registered with PelmeVexService.
     */
    public AdState createVastAdState(AdLoadRequestEvent request) {
        return new VastAdState(request);
    }
}
