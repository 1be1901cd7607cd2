package com.dalvario.kitchen.data.api
