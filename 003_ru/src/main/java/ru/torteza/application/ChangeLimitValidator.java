/*
 * Decides whether a proposed set of coins may be paid out as change. It totals the coin count and
 * value of the set, then checks it against three limits read from the point options: maximum coin
 * count, maximum unpaid remainder and maximum percentage of the input sum. Any failed limit
 * rejects the set.
 */
package ru.torteza.application;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.hopper.PayoutChecker;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;

public final class ChangeLimitValidator implements PayoutChecker {
	private Logger logger = Logger.getLogger("pay");
	@Override
	public boolean canPayout(Map<CashUnit, Integer> bankset, int calculatedSum, int passInSum) 
	{
		// An empty set is rejected before any option is read.
		if (bankset.isEmpty()) return false;
		int count=0,setSum=0;
		
		for(CashUnit cu:bankset.keySet()) 
		{
			int qty = bankset.get(cu);
			count+=qty;
			// The set value is each nominal multiplied by its quantity, taken in basic units; for
			// example 3 coins of 10 and 2 of 5 give count 5 and setSum 40.
			setSum += cu.getNominal().mul(qty).getBasicSum();
		}
		logger.info ("Coin count: "+count+", set sum="+setSum+", payout sum="+calculatedSum+", input sum="+passInSum);
		try 
		{
		    short coinLimit = ReferenceManager.getInstance().getPointOptions().getChangeCoinLimit();
                    logger.info("Coin limit: "+coinLimit);
                    // A limit of zero or less turns the coin count check off.
                    if(coinLimit>0&&coinLimit<count)
                    {
                        logger.info("Limit failed");
                        return false;
                    }
                    
                    Integer restLimit = ReferenceManager.getInstance().getPointOptions().getChangeRestLimit();
                    logger.info("Rest limit: "+restLimit);
                    // Rejects when the part of the payout the set cannot cover is too large; for
                    // example calculatedSum 150, setSum 100 and limit 20 give 50 > 20, so the set
                    // fails.
                    if(restLimit!=null&&calculatedSum-setSum>restLimit.intValue())
                    {
                        logger.info("Rest limit failed");
                        return false;
                    }
                    
                    Integer percentLimit = ReferenceManager.getInstance().getPointOptions().getChangeRestPercent();
                    logger.info("Rest percent: "+percentLimit);
                    if(percentLimit!=null&&percentLimit.intValue()>0)
                    {
                        
                        // For example payout 300 against input 1000 is 30 percent, which fails a
                        // limit of 25.
                        if((double)calculatedSum*100.0/(double)passInSum>percentLimit)
                        {
                            logger.info("Rest percent failed");
                            return false;
                        }
                    }
                    
                    
			
		} catch (ReferenceException ex) 
		{
			// If the options cannot be read, the set is accepted and any remaining checks are
			// skipped.
			return true;
		}
                
		
		return true;
	}

}
