/*
 * Subscription for the related positions section that passes lifecycle events on to an optional
 * RelatedPositionsTableModel. The model is set from outside through setPositionsModel, and each
 * forwarding step does nothing while the model is null. attachSection links the model to the
 * attached section's adapter and tells the adapter the model is attached. detachSection tells the
 * activity's adapter that the model is detached. bind and unbind reach these methods through a
 * cast, so the activity must be a ContractDetailsActivity2.
 */
package cylerel.activity.contractdetails2;

import android.app.Activity;

import cylerel.shared.persistent.CdSection;
import rows.BaseTableRow;

public class RelatedPositionsController extends ContractDetailsSubscription {

    public RelatedPositionsTableModel positionsModel;

    public RelatedPositionsController(Activity activity) {
        super(activity, CdSection.RELATED_POSITIONS.getId());
    }


    @Override
    public void onRefreshRequired(boolean refresh) {
        if (positionsModel != null)
            positionsModel.refresh(refresh);
    }

    @Override
    public void onSectionShown(BaseCdSectionWrapper wrapper) {
        if (positionsModel != null) {
            positionsModel.onSectionShown();
        }
    }


    @Override
    public void attachSection(ContractDetailsActivity2 activity) {
        super.attachSection(activity);
        RelatedPositionsSection section = (RelatedPositionsSection) getSection();
        BaseTableRow adapterModel = section != null ? section.getAdapterModel() : null;

        if (adapterModel != null && positionsModel != null) {
            // The model is linked only when both the section's adapter and the model exist; a
            // missing section leaves it unlinked.
            positionsModel.setAdapter(adapterModel);
            adapterModel.onModelAttached();
        }
    }

    @Override
    public void detachSection(ContractDetailsActivity2 activity) {
        super.detachSection(activity);

        // Here the adapter is taken from the activity rather than from the section.
        BaseTableRow adapterModel = activity.getRelatedPositionsTableModelAdapter();
        if (adapterModel != null)
            adapterModel.onModelDetached();
    }

    @Override
    public void bind(Activity activity) {
        attachSection((ContractDetailsActivity2) activity);
    }


    @Override
    public void unbind(Activity activity) {
        detachSection((ContractDetailsActivity2) activity);
    }


    @Override
    public void subscribeSection(boolean reattach) {
        super.subscribeSection(reattach);

        if (positionsModel != null)
            positionsModel.subscribe(!reattach);
    }


    private boolean hasWrapperContent() {
        BaseCdSectionWrapper wrapper = getSection();

        return wrapper != null && wrapper.isExpanded();
    }


    @Override
    public void unsubscribeSection(boolean clean) {
        super.unsubscribeSection(clean);

        // The model is unsubscribed whenever it exists, matching subscribeSection.
        if (positionsModel != null)
            positionsModel.unsubscribe();
    }

    public RelatedPositionsTableModel getPositionsModel() {
        return positionsModel;
    }

    public void setPositionsModel(RelatedPositionsTableModel positionsModel) {
        this.positionsModel = positionsModel;
    }
}
