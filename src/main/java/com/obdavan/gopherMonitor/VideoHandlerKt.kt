package com.obdavan.gopherMonitor
