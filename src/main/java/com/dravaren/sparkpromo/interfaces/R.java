package com.dravaren.sparkpromo.interfaces;

// Interface class to have access to resources from promo package

public final class R{
	
	private R()
	{
		
	}
	
    public static final class mipmap
    {
    	public static final int icon = 0x7f090000;
    	public static final int notif_icon = 0x7f090003;

    	private mipmap()
    	{
    	}
    }
	
    public static final class string
    {
    	public static final int app_name = 0x7f0a0001;

    	private string()
    	{
    	}
    }
}
