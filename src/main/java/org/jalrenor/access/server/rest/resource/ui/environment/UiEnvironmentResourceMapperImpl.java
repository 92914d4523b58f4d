/*
 * Implements the environment mapper with explicit Lombok builder calls. Each method returns null
 * for a null input and otherwise copies the chosen fields into a fresh builder. The details
 * conversion calls the single-environment toModel for its nested environment and the interface's
 * default method for project usage.
 */
package org.jalrenor.access.server.rest.resource.ui.environment;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.springframework.stereotype.Component;

@Component
public class UiEnvironmentResourceMapperImpl implements UiEnvironmentResourceMapper {

    @Override
    public EnvironmentDetailsModel toModel(EnvironmentDetailsEntity environmentDetailsEntity) {
        if ( environmentDetailsEntity == null ) {
            return null;
        }

        EnvironmentDetailsModel.EnvironmentDetailsModelBuilder environmentDetailsModel = EnvironmentDetailsModel.builder();

        // A null nested environment gives the details model a null environment rather than an
        // error, because toModel returns null for null.
        environmentDetailsModel.environment( toModel( environmentDetailsEntity.getEnvironment() ) );
        List<String> list = environmentDetailsEntity.getRepos();
        if ( list != null ) {
            // Copying into a new ArrayList keeps the model from sharing the entity's list; a null
            // source list leaves the builder field unset.
            environmentDetailsModel.repos( new ArrayList<String>( list ) );
        }
        List<String> list1 = environmentDetailsEntity.getRoles();
        if ( list1 != null ) {
            environmentDetailsModel.roles( new ArrayList<String>( list1 ) );
        }
        environmentDetailsModel.usedInProjects( toProjectUsageModel( environmentDetailsEntity.getUsedInProjects() ) );

        return environmentDetailsModel.build();
    }

    @Override
    public EnvironmentModel toModel(EnvironmentEntity environmentEntity) {
        if ( environmentEntity == null ) {
            return null;
        }

        EnvironmentModel.EnvironmentModelBuilder environmentModel = EnvironmentModel.builder();

        // Only id and name reach the UI model; any other entity fields are dropped.
        environmentModel.id( environmentEntity.getId() );
        environmentModel.name( environmentEntity.getName() );

        return environmentModel.build();
    }

    @Override
    public EnvironmentEntity toEntity(EnvironmentModel model) {
        if ( model == null ) {
            return null;
        }

        EnvironmentEntity.EnvironmentEntityBuilder environmentEntity = EnvironmentEntity.builder();

        // Only id and name are copied, matching the ignore list on the interface, so order,
        // category, projectKey, created, modified and customData stay at builder defaults.
        environmentEntity.id( model.getId() );
        environmentEntity.name( model.getName() );

        return environmentEntity.build();
    }
}
