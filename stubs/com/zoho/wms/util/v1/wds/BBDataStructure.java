/*
 * Stand-in for BBDataStructure of the com.zoho.wms util library, which can't be had: a WDS (V2) value
 * that writes itself into a WByteBuffer.
 */
package com.zoho.wms.util.v1.wds;

import com.zoho.wms.util.v1.bbpool.MemPoolAllocator;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;

public abstract class BBDataStructure {

    public abstract WByteBuffer getByteBuff(MemPoolAllocator pool);
}
