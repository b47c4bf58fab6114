/*
 * Holds a ResultCode and its text, both fixed by the constructor and never changed afterwards;
 * validate accepts any values, including null.
 */
package com.velledex.common.config;

import f.g.setup.ResultCode;

public class SendProblemReportResultConfig implements MoboConfigBase {
    private final ResultCode result;
    private final String resultText;
    
    public SendProblemReportResultConfig(ResultCode result, String resultText) {
        this.result = result;
        this.resultText = resultText;
    }
    
    public ResultCode getResult() {
        return result;
    }
    
    public String getResultText() {
        return resultText;
    }
    
    @Override
    public void validate() throws IllegalArgumentException {
    }
}
