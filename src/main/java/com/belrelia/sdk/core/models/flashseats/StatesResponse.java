/*
 * Response model whose public states list starts empty rather than null.
 */
package com.belrelia.sdk.core.models.flashseats;

import java.util.ArrayList;
import java.util.List;

public class StatesResponse extends BaseResonseModel {

    public List<State> states = new ArrayList<>();
}
