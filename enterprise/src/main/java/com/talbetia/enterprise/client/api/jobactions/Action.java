package com.talbetia.enterprise.client.api.jobactions;

import java.io.Serializable;

/** Something the server does after a job has run. */
public abstract class Action implements Serializable {

    /**
     * Keep this fixed; changing it stops previously serialized actions from deserializing.
     */
    private static final long serialVersionUID = 1L;
}
