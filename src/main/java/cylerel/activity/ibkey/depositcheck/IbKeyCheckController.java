/*
 * Runs a check-deposit flow inside a host fragment: it shows a disclaimer or the deposit form,
 * gets front and back check images from an external capture activity, asks for a PIN, then follows
 * the model's upload and scan callbacks through the processing, accepted or failed screens.
 * Captured images live in a retained, headless fragment tagged "image", and save() also copies the
 * compressed bytes into the model so the constructor can refill that fragment. Amount, account and
 * scanned check details go through the saved-state Bundle, and fragments found again by tag get
 * this controller as listener and their images back. The model listener is set on resume and on
 * PIN entry, and is dropped by clearListener.
 */
package cylerel.activity.ibkey.depositcheck;

import IBKeyApi.KeyCallbackError;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.secure.EncryptedValue;

import validation.AmountValidation;

import cylerel.activity.ibkey.IbKeyFragmentController;
import cylerel.activity.ibkey.IbKeyHostFragment;
import cylerel.app.R;
import cylerel.ibkey.IbKeyErrorMapper;
import cylerel.ibkey.IbKeyStatus;

import cylerel.shared.persistent.PersistentConfig;

import functional.Mapper;

import checkdeposit.CheckDetails;
import checkdeposit.CheckScanResultHolder;
import checkdeposit.IbKeyCheckModel;

import account.Account;

import api.ApiHolder;

public class IbKeyCheckController extends IbKeyFragmentController implements IbKeyCheckDisclaimerFragment.DisclaimerListener,
        IbKeyCheckDepositFragment.DepositListener, IbKeyCheckModel.CheckCaptureListener {

    /**
     * Argument key for the showInfo flag; showDepositFragment reads it back from getArguments()
     * and passes it to the deposit form.
     */
    private static final String IB_KEY_CHECK_CONTROLLER_SHOW_INFO = "IbKeyCheckController.showInfo";
    /**
     * Headless holder of both check sides in compressed, half-screen and full-screen forms;
     * upload, previews and result screens all read images from here.
     */
    public ImageFragment imageFragment;
    public IbKeyCheckDepositFragment depositFragment;
    public IbKeyCheckLimitFragment limitFragment;
    public IbKeyCheckProcessingFragment processingFragment;
    public IbKeyCheckAcceptedFragment acceptedFragment;
    public IbKeyCheckFailedFragment failedFragment;

    private static final String SAVED_AMOUNT = "IbKeyCheckController.amount";
    /**
     * Set only by a valid submit and reset to NaN once the deposit has started; save() writes it
     * only when it is not NaN.
     */
    public double amount;
    private static final String SAVED_ACCOUNT = "IbKeyCheckController.account";
    public Account account;
    private static final String SAVED_CHECK_DETAILS = "IbKeyCheckController.checkDetails";
    public CheckDetails checkDetails;

    /**
     * Builds the arguments Bundle for this controller; showInfo is later forwarded to the deposit
     * form.
     */
    public static Bundle createBundle(boolean showInfo) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(IB_KEY_CHECK_CONTROLLER_SHOW_INFO, showInfo);
        return bundle;
    }

    public IbKeyCheckController(Bundle savedState, IbKeyHostFragment hostFragment, int containerId, Bundle args) {
        super(savedState, hostFragment, containerId, args);
        final FragmentManager fragMgr = getFragmentManager();

        // setRetainInstance keeps the image bytes in memory across recreation without parcelling
        // them; the fragment is added with no container, so it has no view.
        imageFragment = (ImageFragment) fragMgr.findFragmentByTag("image");
        if (imageFragment == null) {
            imageFragment = new ImageFragment();
            imageFragment.setRetainInstance(true);
            fragMgr.beginTransaction().add(imageFragment, "image").commit();
        } else {
            // An existing image fragment that lacks a side is refilled from the copy save() left
            // in the model; the model copy is cleared either way, so it is used at most once.
            if (imageFragment.getFrontCompressed() == null && ((IbKeyCheckModel) currentModel()).getSavedCheckFront() != null)
                imageFragment.setCheckFront(((IbKeyCheckModel) currentModel()).getSavedCheckFront());
            ((IbKeyCheckModel) currentModel()).setSavedCheckFront(null);
            if (imageFragment.getBackCompressed() == null && ((IbKeyCheckModel) currentModel()).getSavedCheckBack() != null)
                imageFragment.setCheckBack(((IbKeyCheckModel) currentModel()).getSavedCheckBack());
            ((IbKeyCheckModel) currentModel()).setSavedCheckBack(null);
        }

        // Fresh start: go straight to the deposit form if the model says the disclaimer was
        // already accepted, otherwise show the disclaimer; both are added to the container rather
        // than replacing anything.
        if (savedState == null) {
            if (((IbKeyCheckModel) currentModel()).isDisclaimerAccepted()) {
                showDepositFragment(true);
            } else {
                IbKeyCheckDisclaimerFragment disclaimerFrag = IbKeyCheckDisclaimerFragment.createFragment(((IbKeyCheckModel) currentModel()).getDisclaimer());
                disclaimerFrag.setOnIbKeyCheckDisclaimerFragmentListener(this);
                fragMgr.beginTransaction().add(containerId, disclaimerFrag, "disclaimerCheck").commit();
            }
        } else {
            // amount would be NAN on application low memory, rotation, etc...
            amount = savedState.getDouble(SAVED_AMOUNT, Double.NaN);
            // The restored account is attached to the restored check details again, the same link
            // showScanResult makes.
            account = savedState.getParcelable(SAVED_ACCOUNT);
            checkDetails = savedState.getParcelable(SAVED_CHECK_DETAILS);
            if (checkDetails != null)
                checkDetails.setAccount(account);

            // Fragments restored by tag get this new controller instance as listener again, and
            // the deposit form has its image previews pushed back in.
            IbKeyCheckDisclaimerFragment disclaimerFrag = (IbKeyCheckDisclaimerFragment)fragMgr.findFragmentByTag("disclaimerCheck");
            if (disclaimerFrag != null)
                disclaimerFrag.setOnIbKeyCheckDisclaimerFragmentListener(this);

            depositFragment = (IbKeyCheckDepositFragment)fragMgr.findFragmentByTag("depositCheck");
            if (depositFragment != null) {
                depositFragment.setOnIbKeyCheckDepositFragmentListener(this);
                syncCheckImagesToDeposit();
            }

            limitFragment = (IbKeyCheckLimitFragment)fragMgr.findFragmentByTag("limitCheck");
            processingFragment = (IbKeyCheckProcessingFragment) fragMgr.findFragmentByTag("processingCheck");
            acceptedFragment = (IbKeyCheckAcceptedFragment)fragMgr.findFragmentByTag("acceptedCheck");
            if (acceptedFragment != null)
                acceptedFragment.setCheck(checkDetails, imageFragment.getFrontFullScreen());
            failedFragment = (IbKeyCheckFailedFragment)fragMgr.findFragmentByTag("failedCheck");
            if (failedFragment != null)
                failedFragment.setCheckImage(imageFragment.getFrontFullScreen());
        }
    }

    @Override
    public String getFlowName() {
        return IbKeyCheckModel.FLOW_NAME;
    }

    @Override
    public void onDisclaimerReviewed() {
        // A failed acceptance leaves the disclaimer in place and reports a generic key error.
        if (((IbKeyCheckModel) currentModel()).acceptDisclaimer()) {
            showDepositFragment(false);
        } else {
            logger.err("IbKeyCheckController review of disclaimer didn't succeeded.");
            handleError(new IbKeyErrorMapper(KeyCallbackError.ERROR));
        }
    }

    /**
     * Returns the fragment transaction id, or -1 when there are no accounts; the account saved in
     * PersistentConfig is offered as the preselected one.
     */
    public final int showDepositFragment(boolean addToContainer) {
        final Account[] accList = ((IbKeyCheckModel) currentModel()).getAccounts();
        // A null or empty account list aborts the flow with a generic error, and no form is shown.
        if (! (accList != null && accList.length > 0) ) {
            logger.err("IbKeyCheckController is created while accounts returned by IB Key lib is " + accList);
            handleError(new IbKeyErrorMapper(KeyCallbackError.ERROR));
            return -1;
        }

        final String selectedAccount = PersistentConfig.instance.getIbKeyCheckDefaultAccount();
        depositFragment = IbKeyCheckDepositFragment.createFragment(accList, selectedAccount, getArguments().getBoolean(IB_KEY_CHECK_CONTROLLER_SHOW_INFO));
        depositFragment.setOnIbKeyCheckDepositFragmentListener(this);
        // True on a fresh start, where the form is added; false after the disclaimer, where the
        // form replaces the current fragment.
        if (addToContainer)
            return getFragmentManager().beginTransaction().add(getContainerId(), depositFragment, "depositCheck").commit();
        else
            return replaceFragment(depositFragment, "depositCheck");
    }

    /**
     * Amount is skipped when NaN, so restoring with a NaN default gives the same value back; image
     * bytes go to the model instead of the Bundle.
     */
    @Override
    public void save(Bundle savedState) {
        super.save(savedState);
        if (!Double.isNaN(amount))
            savedState.putDouble(SAVED_AMOUNT, amount);
        if (account != null)
            savedState.putParcelable(SAVED_ACCOUNT, account);
        if (checkDetails != null)
            savedState.putParcelable(SAVED_CHECK_DETAILS, checkDetails);
        ((IbKeyCheckModel) currentModel()).setSavedCheckFront(imageFragment.getFrontCompressed());
        ((IbKeyCheckModel) currentModel()).setSavedCheckBack(imageFragment.getBackCompressed());
    }

    @Override
    public void onResume() {
        ((IbKeyCheckModel) currentModel()).setListener(this);
    }

    @Override
    public void clearListener() {
        ((IbKeyCheckModel) currentModel()).setListener(null);
    }

    @Override
    public IbKeyCheckModel getModel() {
        return getModelRegistry().obtainModel(getModelKey());
    }

    /**
     * Each check is reported to the form on its own, so all errors show at once; the PIN prompt
     * (request id 11, handled in onPinEntered) opens only when the validator returns
     * IbKeyStatus.EMPTY and both sides are captured. The default account, account and amount are
     * stored only on that path.
     */
    @Override
    public void submitDeposit(Account account, double amount, String accountToMemorize) {
        AmountValidation av = ((IbKeyCheckModel) currentModel()).getAmountValidator().validate(amount);
        depositFragment.isAmountValid(av);

        boolean frontValid =   imageFragment.getFrontCompressed() != null;
        depositFragment.isCheckFrontValid(frontValid);

        boolean backValid =  imageFragment.getBackCompressed() != null;
        depositFragment.isCheckBackValid(backValid);

        if (av == IbKeyStatus.EMPTY && frontValid && backValid) {
            PersistentConfig.instance.setIbKeyCheckDefaultAccount(accountToMemorize);
            this.account = account;
            this.amount = amount;
            requestPin(11, true, R.string.IBKEY_DEPOSITCHECK_DEPOSIT_PIN_TITLE, R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE, true, null);
        }
    }

    /**
     * Request 11 is the deposit PIN; any other request goes to the superclass.
     */
    @Override
    public void onPinEntered(int requestId, int buttonId, String pin) {
        if (requestId == 11) { //DepositCheck call
            // The model is registered again with this controller as its listener before the
            // deposit starts, so the upload callback reaches onUploadResult.
            registerModel((IbKeyCheckModel) applyToModel((IbKeyCheckModel) currentModel(), new Mapper<IbKeyCheckModel, Boolean>() {
                @Override
                public Boolean apply(IbKeyCheckModel model) {
                    model.setListener(IbKeyCheckController.this);
                    return true;
                }
            }));

            // When depositCheck returns false, the refusal is only logged and the screen stays on
            // the form.
            if (((IbKeyCheckModel) currentModel()).depositCheck(new EncryptedValue(pin), account.getAccountId(), amount, imageFragment.getFrontCompressed(), imageFragment.getBackCompressed())) {
                showProcessingFragment();
                processingFragment.setUploadingCheckState(IbKeyCheckProcessingFragment.StepState.IN_PROGRESS);
                // Clearing the amount keeps save() from storing it once the deposit is under way.
                amount = Double.NaN;
            } else {
                logger.err("IbKeyCheckModel.depositCheck(...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
            }
        } else {
            super.onPinEntered(requestId, buttonId, pin);
        }
    }

    /**
     * A new processing fragment is made each time, and the field is updated so the upload and scan
     * callbacks change this instance.
     */
    public final int showProcessingFragment() {
        processingFragment = new IbKeyCheckProcessingFragment();
        return showFragment(processingFragment, "processingCheck", false);
    }

    /**
     * A null result is ignored; otherwise the scanning step is marked done before the error is
     * handled or the result screen shown.
     */
    @Override
    public void onScanResult(CheckScanResultHolder.ScanResult scanResult) {
        if (scanResult == null)
            return;

        processingFragment.setScanningCheckState(IbKeyCheckProcessingFragment.StepState.COMPLETED);
        if (scanResult.hasError()) {
            handleError(scanResult.getError());
        } else {
            showScanResult(scanResult);
        }
    }

    /**
     * The request code tells onActivityResult which side came back; "CheckFront" or "CheckBack"
     * goes to the capture activity as the document type.
     */
    @Override
    public void onFrontCaptureRequested() {
        startMiSnapCapture(MISNAP_CAPTURE_FRONT, "CheckFront");
    }

    @Override
    public void onBackCaptureRequested() {
        startMiSnapCapture(MISNAP_CAPTURE_BACK, "CheckBack");
    }

    /**
     * Check details present means accepted, absent means failed with the result's failure details;
     * both screens show the full-screen front image and replace the current fragment.
     */
    public final int showScanResult(CheckScanResultHolder.ScanResult scanResult) {
        checkDetails = scanResult.getCheckDetails();
        if (checkDetails != null) {
            checkDetails.setAccount(account);
            acceptedFragment = IbKeyCheckAcceptedFragment.createFragment();
            acceptedFragment.setCheck(checkDetails, imageFragment.getFrontFullScreen());
            return replaceFragment(acceptedFragment, "acceptedCheck");
        } else {
            failedFragment = IbKeyCheckFailedFragment.createFragment(scanResult.getFailureDetails());
            failedFragment.setCheckImage(imageFragment.getFrontFullScreen());
            return replaceFragment(failedFragment, "failedCheck");
        }
    }

    /**
     * Request codes 0 and 1 mark the two sides in onActivityResult, which first passes every
     * result to the superclass.
     */
    private static final int MISNAP_CAPTURE_FRONT = 0;
    private static final int MISNAP_CAPTURE_BACK = 1;
    /**
     * The activity is named by a class-name string and started from the host fragment, so its
     * result is delivered to that fragment.
     */
    public final void startMiSnapCapture(int requestCode, String checkSideName) {
        Intent intent = new Intent()
                .setClassName(getHostFragment().requireContext(), "com.ib.TwsMiSnapActivity")
                .putExtra("MiSnapDocumentType", checkSideName);

        getHostFragment().startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the picture bytes only for RESULT_OK with non-null data and a result code of
     * "SuccessVideo" or "SuccessStillCamera"; for example RESULT_OK with any other code logs an
     * error and returns null.
     */
    public final byte[] extractMiSnapImage(int resultCode, Intent data) {
        String miSnapResultCode;
        switch ( resultCode ) {
            case Activity.RESULT_OK:
                if (data != null) {
                    miSnapResultCode = data.getStringExtra("com.miteksystems.misnap.ResultCode");
                    if ( "SuccessVideo".equals(miSnapResultCode)
                            || "SuccessStillCamera".equals(miSnapResultCode) ) {
                        logger.log("onMiSnapResult - RESULT_OK - " + miSnapResultCode, true);
                        return data.getByteArrayExtra("com.miteksystems.misnap.PICTURE");
                    } else {
                        logger.err("onMiSnapResult() with invalid miSnapResultCode = " + miSnapResultCode);
                    }
                } else {
                    logger.err("onMiSnapResult() with RESULT_OK but data is null.");
                }
                break;
            case Activity.RESULT_CANCELED:
                // A cancel only logs the capture result code, then falls through to default, which
                // breaks, so null is returned.
                miSnapResultCode = (data == null) ? null : data.getStringExtra("com.miteksystems.misnap.ResultCode");
                logger.log("onMiSnapResult() with RESULT_CANCELED - miSnapResultCode = " + miSnapResultCode, true);
            default:
                break;
        }
        return null;
    }

    /**
     * A usable image is stored full size in the image fragment, then the half-screen version goes
     * to the form and that side is marked valid; a null image keeps any earlier capture of that
     * side.
     */
    @Override
    public void onActivityResult(int requestId, int resultCode, Intent data) {
        super.onActivityResult(requestId, resultCode, data);

        switch (requestId) {
            case MISNAP_CAPTURE_FRONT: {
                byte[] misnapImage = extractMiSnapImage(resultCode, data);
                if (misnapImage != null ) {
                    imageFragment.setCheckFront(misnapImage);
                    depositFragment.setCheckFront(imageFragment.getFrontHalfScreen());
                    depositFragment.isCheckFrontValid(true);
                }
            } break;
            case MISNAP_CAPTURE_BACK: {
                byte[] misnapImage = extractMiSnapImage(resultCode, data);
                if (misnapImage != null ) {
                    imageFragment.setCheckBack(misnapImage);
                    depositFragment.setCheckBack(imageFragment.getBackHalfScreen());
                    depositFragment.isCheckBackValid(true);
                }
            } break;
            default:
                break;
        }

    }

    /**
     * Pushes both half-screen previews from the image fragment to the deposit form;
     * depositFragment must not be null here.
     */
    public final void syncCheckImagesToDeposit() {
        depositFragment.setCheckFront(imageFragment.getFrontHalfScreen());
        depositFragment.setCheckBack(imageFragment.getBackHalfScreen());
    }

    /**
     * One limit fragment is reused and shown with tag "limitCheck", the tag the constructor looks
     * up after recreation.
     */
    public final void showLimitFragment(String limit) {
        if (limitFragment == null)
            limitFragment = new IbKeyCheckLimitFragment();
        limitFragment.setContent(limit);
        limitFragment.show(getFragmentManager(), "limitCheck");
    }

    /**
     * A null result is ignored; otherwise uploading is marked done, and on success the scanning
     * step starts, with its result coming back through onScanResult.
     */
    @Override
    public void onUploadResult(ApiHolder.UploadResult uploadResult) {
        if (uploadResult == null)
            return;

        processingFragment.setUploadingCheckState(IbKeyCheckProcessingFragment.StepState.COMPLETED);
        if (uploadResult.hasError()) {
            handleError(uploadResult.getError());
        } else {
            processingFragment.setScanningCheckState(IbKeyCheckProcessingFragment.StepState.IN_PROGRESS);
            ((IbKeyCheckModel) currentModel()).scanCheck();
        }
    }

    /**
     * If the superclass did not handle back and the processing, accepted or failed screen is
     * visible or the flow state is 1, the whole activity finishes, so back never returns to the
     * form from those screens.
     */
    @Override
    public IbKeyFragmentController.BackPressedResult onBackPressed() {
        IbKeyFragmentController.BackPressedResult res = super.onBackPressed();
        if (!res.m_handled &&
                ( (processingFragment != null && processingFragment.isVisible())
                        || (acceptedFragment != null && acceptedFragment.isVisible())
                        || (failedFragment != null && failedFragment.isVisible())
                        || getFlowState() == 1))
        {
            getHostFragment().requireActivity().finish(); //don't even pass to parent.
            return IbKeyFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
        }

        return res;
    }

    @Override
    public void onAccountLimitExceeded(Account account) {
        showLimitFragment(account.getLimitText());
    }
}
