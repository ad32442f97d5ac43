package com.tallarix.common.visuallogic.readers;

public class BlockReaderWorking {
	
}
