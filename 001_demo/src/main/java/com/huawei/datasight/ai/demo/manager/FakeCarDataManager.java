/*
 * Serves fake car data as JSON, timing each call with APIPerfLogger. getFakeCars takes the data
 * from the built-in sample in getFakeCarData when AppConf.useDummyData is set, and from a
 * RealTimeDataHandler otherwise, then serializes it with Util.json. The sample is twenty Car
 * sightings grouped into ten FakeCar entries of two sightings each, where both sightings in an
 * entry carry the same plate.
 */
package com.huawei.datasight.ai.demo.manager;

import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.data.RealTimeDataHandler;
import com.huawei.datasight.ai.demo.data.RealTimeDataHandlerFactory;
import com.huawei.datasight.ai.demo.model.Car;
import com.huawei.datasight.ai.demo.model.FakeCar;
import com.huawei.datasight.ai.demo.model.FakeCarData;
import com.huawei.datasight.ai.demo.model.Location;
import com.huawei.datasight.ai.demo.util.APIPerfLogger;
import com.huawei.datasight.ai.demo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FakeCarDataManager {

  /**
   * Obtained when the manager is built, whether or not dummy data is used later.
   */
  private RealTimeDataHandler dataHandler = RealTimeDataHandlerFactory.getRealTimeDataHandler(true);

  public String getFakeCars() {

    APIPerfLogger t = new APIPerfLogger();
    t.start();
    FakeCarData carData = null;
    if(AppConf.useDummyData()) {
      carData = getFakeCarData();
    }else {
      carData = dataHandler.getFakeCarData();
    }

    String jsonString = Util.json(carData);
    t.end("getFakeCars");
    return jsonString;
  }

  /**
   * Builds a new FakeCarData on each call and touches no shared state.
   */
  public FakeCarData getFakeCarData() {
    List<FakeCar> fakeCarList = new ArrayList<>();
    Car car1 = new Car("AP192", new Location("上海大厦", "121.486", "31.2444"), "01:02:00");
    Car car2 = new Car("AP192", new Location("淀山湖", "120.971", "31.12"), "02:02:00");
    Car car3 = new Car("SP108", new Location("上海科技馆", "121.538", "31.2203"), "01:07:00");
    Car car4 = new Car("SP108", new Location("中国商用飞机", "121.853", "31.0952"), "03:02:00");
    Car car5 = new Car("OP098", new Location("江南造船", "121.537", "31.3541"), "04:02:00");
    Car car6 = new Car("OP098", new Location("上海大厦", "121.486", "31.2444"), "01:32:00");
    Car car7 = new Car("MN652", new Location("上海大厦", "121.486", "31.2444"), "11:02:00");
    Car car8 = new Car("MN652", new Location("睿麗酒店", "121.748", "31.222"), "15:02:00");

    Car car9 = new Car("SP198", new Location("江湾体育中心", "121.515", "31.3068"), "01:22:00");
    Car car10 = new Car("SP198", new Location("Shanghai",
        "120.234375", "30.1641263431611"), "01:02:33");

    Car car11 = new Car("HZ192", new Location("上海大厦", "121.486", "31.2444"), "01:02:21");
    Car car12 = new Car("HZ192", new Location("Shanghai",
            "120.234375", "30.1641263431611"), "13:02:00");

    Car car13 = new Car("AP156", new Location("上海大厦", "121.486", "31.2444"), "18:02:00");
    Car car14 = new Car("AP156", new Location("Hangzhou",
            "120.234375", "30.1641263431611"), "21:02:00");

    Car car15 = new Car("SP198", new Location("Hangzhou",
            "120.234375", "30.1641263431611"), "21:09:00");
    Car car16 = new Car("SP198", new Location("Shanghai",
            "120.234375", "30.2641263431611"), "11:52:00");

    Car car17 = new Car("BJ098", new Location("Hangzhou",
            "120.234375", "30.1641263431611"), "01:42:00");
    Car car18 = new Car("BJ098", new Location("上海大厦",
            "120.234375", "30.1651263431611"), "01:12:00");

    Car car19 = new Car("ML653", new Location("上海大厦",
            "120.234375", "31.1641263431611"), "01:32:00");
    Car car20 = new Car("ML653", new Location("Shanghai",
            "121.522179", "32.267401"), "01:52:00");


    List<Car> cars = new ArrayList<>();
    List<Car> cars1 = new ArrayList<>();
    List<Car> cars2 = new ArrayList<>();
    List<Car> cars3 = new ArrayList<>();
    List<Car> cars4 = new ArrayList<>();
    List<Car> cars5 = new ArrayList<>();
    List<Car> cars6 = new ArrayList<>();
    List<Car> cars7 = new ArrayList<>();
    List<Car> cars8 = new ArrayList<>();
    List<Car> cars9 = new ArrayList<>();

    // Within a pair the sightings stay in insertion order, not time order; OP098, for example,
    // lists 04:02:00 before 01:32:00.
    cars.add(car1);
    cars.add(car2);

    cars1.add(car3);
    cars1.add(car4);

    cars3.add(car5);
    cars3.add(car6);

    cars2.add(car7);
    cars2.add(car8);

    // SP198 fills both cars4 and cars7, so that plate appears in two FakeCar entries.
    cars4.add(car9);
    cars4.add(car10);
    cars5.add(car11);
    cars5.add(car12);
    cars6.add(car13);
    cars6.add(car14);

    cars7.add(car15);
    cars7.add(car16);
    cars8.add(car17);
    cars8.add(car18);
    cars9.add(car19);
    cars9.add(car20);
    // Entry order comes from these adds, not from the list names: cars1, cars3, cars and cars2
    // come first, then cars4 through cars9.
    fakeCarList.add(new FakeCar(cars1));
    fakeCarList.add(new FakeCar(cars3));
    fakeCarList.add(new FakeCar(cars));
    fakeCarList.add(new FakeCar(cars2));
    fakeCarList.add(new FakeCar(cars4));
    fakeCarList.add(new FakeCar(cars5));
    fakeCarList.add(new FakeCar(cars6));
    fakeCarList.add(new FakeCar(cars7));
    fakeCarList.add(new FakeCar(cars8));
    fakeCarList.add(new FakeCar(cars9));
    return new FakeCarData(fakeCarList);
  }

  public static void main(String[] args) {
    FakeCarDataManager carDataManager = new FakeCarDataManager();
    String fakeCars = carDataManager.getFakeCars();
    System.out.println(fakeCars);
  }
}
