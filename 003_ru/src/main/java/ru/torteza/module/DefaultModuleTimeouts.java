/*
 * Maps module type codes to fixed timeout values, returning -1 for any code the switch does not
 * list.
 */
package ru.torteza.module;

public final class DefaultModuleTimeouts extends ModuleTimeouts {

	@Override
	public final int getTimeout(int moduleType){
		
		switch( moduleType ){
		
			case 0:
				return 1;
			case 1:
				return 45;
			case 2:
				return 120;
			case 3:
				return 120;
			case 8:
				return 90;
			case 9:
				return 120;
			case 11:
				return 10;
		}
		
		return -1;
	}
}
