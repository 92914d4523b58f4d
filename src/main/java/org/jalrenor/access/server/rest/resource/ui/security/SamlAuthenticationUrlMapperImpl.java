/*
 * Turns a list of SAML authentication URL data into REST models one element at a time through the
 * model's builder, copying name, url and the auto-redirect flag. toListRestModel walks the list
 * and hands each element to the per-item method, which handles nulls; the class is registered with
 * Spring as the SamlAuthenticationUrlMapper bean.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.rest.ui.security.SamlAuthenticationDataRestModel;
import org.jalrenor.access.server.model.authentication.SamlAuthenticationUrlData;
import org.springframework.stereotype.Component;

@Component
public class SamlAuthenticationUrlMapperImpl implements SamlAuthenticationUrlMapper {

    @Override
    public List<SamlAuthenticationDataRestModel> toListRestModel(List<SamlAuthenticationUrlData> samlAuthenticationUrlDataList) {
        // A null list gives back null; an empty list gives a new empty list.
        if (samlAuthenticationUrlDataList == null) {
            return null;
        }
        List<SamlAuthenticationDataRestModel> list = new ArrayList<>(samlAuthenticationUrlDataList.size());
        for (SamlAuthenticationUrlData samlAuthenticationUrlData : samlAuthenticationUrlDataList) {
            // A null element becomes a null entry, so two inputs always give two outputs.
            list.add(samlAuthenticationUrlDataToSamlAuthenticationDataRestModel(samlAuthenticationUrlData));
        }
        return  list;
    }

    protected SamlAuthenticationDataRestModel samlAuthenticationUrlDataToSamlAuthenticationDataRestModel(SamlAuthenticationUrlData samlAuthenticationUrlData) {
        if (samlAuthenticationUrlData == null) {
            return null;
        }
        SamlAuthenticationDataRestModel.SamlAuthenticationDataRestModelBuilder samlAuthenticationDataRestModel = SamlAuthenticationDataRestModel.builder();
        // Name and url are set only when non-null, leaving those builder fields untouched
        // otherwise.
        if (samlAuthenticationUrlData.getName() != null) {
            samlAuthenticationDataRestModel.name(samlAuthenticationUrlData.getName());
        }
        if (samlAuthenticationUrlData.getUrl() != null) {
            samlAuthenticationDataRestModel.url(samlAuthenticationUrlData.getUrl());
        }
        // autoRedirect is copied with no null check, unlike name and url, so its value always
        // reaches the builder.
        samlAuthenticationDataRestModel.autoRedirect(samlAuthenticationUrlData.isAutoRedirect());
        return  samlAuthenticationDataRestModel.build();
    }
}
