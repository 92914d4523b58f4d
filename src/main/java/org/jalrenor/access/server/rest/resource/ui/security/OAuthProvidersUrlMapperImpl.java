/*
 * Turns a list of OAuth provider URL data into REST models one element at a time, copying name,
 * url and type through the model's builder. toListRestModel walks the list and hands each element
 * to the per-item method, which handles null elements and null fields. The class is registered
 * with Spring as the OAuthProvidersUrlMapper bean.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.rest.ui.security.OAuthAuthenticationDataRestModel;
import org.jalrenor.access.server.model.authentication.OAuthProvidersUrlData;
import org.springframework.stereotype.Component;

@Component
public class OAuthProvidersUrlMapperImpl implements OAuthProvidersUrlMapper {

    @Override
    public List<OAuthAuthenticationDataRestModel> toListRestModel(List<OAuthProvidersUrlData> oAuthProvidersUrlDataList) {
        // A null list gives back null, not an empty list, so callers must check; an empty list
        // gives a new empty list.
        if ( oAuthProvidersUrlDataList == null ) {
            return null;
        }

        // Sized to the input up front; order is kept, so providers [A, B] map to [restA, restB].
        List<OAuthAuthenticationDataRestModel> list = new ArrayList<OAuthAuthenticationDataRestModel>( oAuthProvidersUrlDataList.size() );
        for ( OAuthProvidersUrlData oAuthProvidersUrlData : oAuthProvidersUrlDataList ) {
            // A null element becomes a null entry rather than being skipped, so the output size
            // always equals the input size.
            list.add( oAuthProvidersUrlDataToOAuthAuthenticationDataRestModel( oAuthProvidersUrlData ) );
        }

        return list;
    }

    protected OAuthAuthenticationDataRestModel oAuthProvidersUrlDataToOAuthAuthenticationDataRestModel(OAuthProvidersUrlData oAuthProvidersUrlData) {
        if ( oAuthProvidersUrlData == null ) {
            return null;
        }

        OAuthAuthenticationDataRestModel.OAuthAuthenticationDataRestModelBuilder oAuthAuthenticationDataRestModel = OAuthAuthenticationDataRestModel.builder();

        // Each field goes to the builder only when the source value is non-null; a provider with a
        // null type leaves the builder's type untouched.
        if ( oAuthProvidersUrlData.getName() != null ) {
            oAuthAuthenticationDataRestModel.name( oAuthProvidersUrlData.getName() );
        }
        if ( oAuthProvidersUrlData.getUrl() != null ) {
            oAuthAuthenticationDataRestModel.url( oAuthProvidersUrlData.getUrl() );
        }
        if ( oAuthProvidersUrlData.getType() != null ) {
            oAuthAuthenticationDataRestModel.type( oAuthProvidersUrlData.getType() );
        }

        return oAuthAuthenticationDataRestModel.build();
    }
}
