package banner;

import android.view.View;

import clarificationui.ClarificationView;

import control.ContractInfo;

import crypto.ContractClarificationOrigin;

import java.util.ArrayList;
import java.util.List;

/**
 * The clarification banner under a list of positions: one clarification per security type held
 * (the token a position row's clarification uses, as CancelRowFactory shows it).
 */
public class ContractClarificationBanner extends ClarificationView {

    public ContractClarificationBanner(View root, int collapsedLines) {
        super(root, collapsedLines);
    }

    /** Shows the clarifications of the positions' security types, in order of first appearance. */
    public void update(List positions, ContractClarificationOrigin origin) {
        List<String> tokens = new ArrayList<>();
        for (Object position : positions) {
            if (position instanceof ContractInfo) {
                String secType = ((ContractInfo) position).getSecType();
                if (secType != null && !tokens.contains(secType)) {
                    tokens.add(secType);
                }
            }
        }
        show(tokens, origin);
    }
}
