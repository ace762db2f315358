/*
 * Parses a payment result string of semicolon-separated key={value} parts into a status, a result
 * and a memo.
 */
package com.obranor.h5plus.alipay;

/*
 * 支付宝支付结果：从 resultStatus={…};result={…};memo={…} 中读出各项。
 */
public class PayResult
{
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult)
	{
		for (String param : rawResult.split(";"))
		{
			// resultStatus must be tested before result because it also starts with "result"; in
			// the other order, the status part would be stored in result.
			if( param.startsWith("resultStatus") )
				resultStatus = getValue(param, "resultStatus");
			else if( param.startsWith("result") )
				result = getValue(param, "result");
			else if( param.startsWith("memo") )
				memo = getValue(param, "memo");
		}
	}

	private String getValue(String content, String key)
	{
		String prefix = key + "={";
		// Takes the text between the key's "={" and the last "}"; for example memo={abc} gives
		// abc.
		return content.substring(prefix.length(), content.lastIndexOf("}"));
	}

	public String getResultStatus()
	{
		return resultStatus;
	}

	public String getResult()
	{
		return result;
	}

	public String getMemo()
	{
		return memo;
	}
}
