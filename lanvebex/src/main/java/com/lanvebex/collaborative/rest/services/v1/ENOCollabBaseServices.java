package com.lanvebex.collaborative.rest.services.v1;

/**
 * Base of the collaborative REST services; only its name is used here.
 */
public class ENOCollabBaseServices {
}
