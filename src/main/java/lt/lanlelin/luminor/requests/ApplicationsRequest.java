/*
 * Builds a GET request for the applications list.
 */
package lt.lanlelin.luminor.requests;

import app.constants.Endpoints;

/**
 * Loads the applications list from the server.
 */
public class ApplicationsRequest extends ApiRequest {

    public ApplicationsRequest() {
        super("/lt/dnb-mobapp-app/applications");
        setMethod("GET");
    }

    @Override
    public String getUrl() {

        // getUrl does not use the path given to the constructor; it joins the web base address
        // with the applications path instead.
        return Endpoints.getWwwBaseUrl() + "dnb-mobapp-app/applications";
    }
}
